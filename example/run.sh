#!/bin/bash
# Runs the example: starts the POS backend and thermal printer stand-ins, runs a steps file through the app under Robolectric, stops both.
# Usage: bash example/run.sh [steps.json]
cd "$(dirname "$0")/.." || exit 1
[ -d node_modules ] || npm ci --no-audit --no-fund || exit 1
logs=$(mktemp -d)
node stubs/pos-backend.js example/backend-data.json 8787 > >(tee "$logs/backend" | sed -u 's/^/[backend] /') 2>&1 &
backend=$!
node stubs/thermal-printer.js 9100 target/printer-out > >(tee "$logs/printer") 2>&1 &
printer=$!
trap 'kill $backend $printer 2>/dev/null; rm -rf "$logs"' EXIT
for name in backend printer; do
  for _ in $(seq 100); do
    grep -q listening "$logs/$name" 2>/dev/null && break
    kill -0 $backend $printer 2>/dev/null || { echo "a stand-in did not start" >&2; exit 1; }
    sleep 0.1
  done
done
mvn -q -B test -Dtest=ExampleHost -Dsteps="${1:-example/steps.json}" -Dsurefire.failIfNoSpecifiedTests=false
