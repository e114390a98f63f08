#!/usr/bin/env bash
# Runs the hotspot-search tests (HotspotSearchNetns) inside network namespaces that this run makes
# and removes: a "phone" whose hotspot-like interface swlan0 holds 10.77.0.1/24, joined by a veth
# pair to a "printer" namespace where the printer stand-in listens. Nothing leaves 127.0.0.0/8 or
# these namespaces. Needs root, and the project built (mvn test-compile) beforehand.
set -euo pipefail
cd "$(dirname "$0")/.."
phone=vpa-phone-$$
printer=vpa-printer-$$
pids=()
cleanup() {
  for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done
  ip netns del "$phone" 2>/dev/null || true
  ip netns del "$printer" 2>/dev/null || true
}
trap cleanup EXIT

ip netns add "$phone"
ip netns add "$printer"
ip link add swlan0 netns "$phone" type veth peer name eth0 netns "$printer"
ip -n "$phone" addr add 10.77.0.1/24 dev swlan0
ip -n "$phone" link set lo up
ip -n "$phone" link set swlan0 up
ip -n "$printer" link set lo up
ip -n "$printer" link set eth0 up

mvn -B -q -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
cp="target/test-classes:target/classes:$(cat target/test-classpath.txt)"

# Starts a printer stand-in at $1 in the printer namespace; $2 is its web page port (-1: none).
printer_at() {
  ip -n "$printer" addr add "$1/24" dev eth0
  ip netns exec "$printer" java -cp "$cp" -Dstub.host=127.0.0.1 -Dstub.cloudPort=0 \
    -Dstub.printerHost="$1" -Dstub.printerHttpPort="$2" -Dstub.printedDir="target/netns-printed/$1" \
    stubs.MainKt > "target/netns-printer-$1.log" 2>&1 &
  pids+=($!)
  for _ in $(seq 100); do
    grep -q "Stub printer" "target/netns-printer-$1.log" && return 0
    sleep 0.2
  done
  echo "printer stand-in at $1 did not start" >&2
  return 1
}

printers_off() {
  for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done
  pids=()
  ip -n "$printer" addr flush dev eth0
}

run_tests() {
  ip netns exec "$phone" mvn -B -o surefire:test -Dtest="HotspotSearchNetns#$1" -Dsurefire.failIfNoSpecifiedTests=false
}

printer_at 10.77.0.20 80
run_tests 'locateFindsThePrinterByItsPageAndTheOperatorConfirmsIt+setupWifiSearchLeadsToTheTestStep+aCheckWhileTheSearchRunsKeepsTheLastState'
printers_off

printer_at 10.77.0.30 80
run_tests checkAdoptsAPrinterThatMovedAndTheDestinationFollows
printers_off

printer_at 10.77.0.40 -1
printer_at 10.77.0.41 -1
run_tests checkOfAGonePrinterIsNotFoundAndLeavesTheChoiceToTheOperator
