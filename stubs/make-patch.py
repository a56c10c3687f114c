#!/usr/bin/env python3
"""Stand-in for the project's patch tooling: turns a client folder into a patch folder.

Usage: python3 stubs/make-patch.py <client folder> <patch folder>
Each file is packed with bzip2 as <path>.bz2, and manifest.txt lists one file a line, tab-separated:
type, path with backslashes, packed size, SHA-256 of the unpacked file, timestamp.
"""
import bz2
import hashlib
import sys
import time
from pathlib import Path


def main(client, patch):
    lines = []
    for source in sorted(path for path in client.rglob("*") if path.is_file()):
        relative = source.relative_to(client)
        data = source.read_bytes()
        packed = patch / (relative.as_posix() + ".bz2")
        packed.parent.mkdir(parents=True, exist_ok=True)
        packed.write_bytes(bz2.compress(data))
        stamp = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(source.stat().st_mtime))
        lines.append("\t".join(["file", "\\".join(relative.parts), str(packed.stat().st_size),
                                hashlib.sha256(data).hexdigest(), stamp]))
    (patch / "manifest.txt").write_text("".join(line + "\n" for line in lines), encoding="utf-8")
    print(f"{len(lines)} files packed into {patch}")


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    main(Path(sys.argv[1]), Path(sys.argv[2]))
