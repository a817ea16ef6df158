#!/usr/bin/env bash
# Builds the sample map's search database src/main/assets/maps/kyiv.smdb from kyiv-smdb.sql.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../../src/main/assets/maps/kyiv.smdb"
mkdir -p "$(dirname "$out")"
rm -f "$out"
python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1], encoding="utf-8").read()); db.commit()' \
  "$here/kyiv-smdb.sql" "$out"
