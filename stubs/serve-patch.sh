#!/bin/sh
# Stand-in for the project's patch server: serves a folder made by make-patch.py on this machine.
# Usage: stubs/serve-patch.sh <patch folder> [port, 8080 by default]
exec python3 -m http.server "${2:-8080}" --bind 127.0.0.1 --directory "$1"
