#!/usr/bin/env bash
# Compiles the whole tree, the files the pom leaves out included, and prints the number of errors
# per file (the measure of what is left to join). Usage: tools/report.sh [javac log file]
set -uo pipefail
cd "$(dirname "$0")/.."
log=${1:-target/report.log}
mvn -B -q -DskipTests generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt > /dev/null || exit 1
rm -rf target/report-classes && mkdir -p target/report-classes
find src/main/java stubs/java target/generated-sources/r -name '*.java' > target/report-files.txt
javac -nowarn -encoding UTF-8 -Xmaxerrs 1000000 -d target/report-classes -implicit:none \
  -cp "target/classes:$(cat target/cp.txt)" @target/report-files.txt > "$log" 2>&1
grep -oE '^[^ :]+\.java:[0-9]+: error' "$log" | cut -d: -f1 | sort | uniq -c | sort -rn
echo "$(grep -cE '^[^ :]+\.java:[0-9]+: error' "$log") errors in $(grep -oE '^[^ :]+\.java:[0-9]+: error' "$log" | cut -d: -f1 | sort -u | wc -l) files"
