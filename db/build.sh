#!/bin/sh
# Rebuilds src/main/assets/<Name>.sqlite from db/<Name>.sql with the sqlite3 command-line tool
# (Debian package sqlite3). Run from anywhere: sh db/build.sh
set -e
cd "$(dirname "$0")/.."
for name in QRPrograms Options AsanasBase-en AsanasBase-ru AsanasBase-de; do
    out="src/main/assets/$name.sqlite"
    rm -f "$out"
    sqlite3 -bail "$out" < "db/$name.sql"
    echo "built $out"
done
