#!/usr/bin/env bash
# Test helper (root, iproute2): network namespaces for stand-in LAN printers that answer UDP
# discovery, which needs port 22222 apart from the library's own. A bridge prnbr0 holds
# 10.77.0.1/24 on this machine; namespace prnN has eth0 at 10.77.0.(10+N) on that bridge.
#   netns.sh up N         make the bridge and namespaces prn1..prnN
#   netns.sh run N CMD…   run CMD inside namespace prnN
#   netns.sh down         remove them again
set -eu
case "$1" in
up)
  "$0" down
  ip link add prnbr0 type bridge
  ip addr add 10.77.0.1/24 brd 10.77.0.255 dev prnbr0
  ip link set prnbr0 up
  for i in $(seq 1 "$2"); do
    ip netns add "prn$i"
    ip link add "prnv$i" type veth peer name eth0 netns "prn$i"
    ip link set "prnv$i" master prnbr0 up
    ip -n "prn$i" addr add "10.77.0.$((10 + i))/24" brd 10.77.0.255 dev eth0
    ip -n "prn$i" link set eth0 up
    ip -n "prn$i" link set lo up
  done
  ;;
run)
  n=$2; shift 2
  exec ip netns exec "prn$n" "$@"
  ;;
down)
  for ns in $(ip netns list | awk '/^prn[0-9]+/ {print $1}'); do ip netns del "$ns"; done
  ip link del prnbr0 2>/dev/null || true
  ;;
esac
