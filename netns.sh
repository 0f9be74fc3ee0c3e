#!/bin/bash
# Runs the given command in a private network namespace: loopback, and a veth pair whose end v0
# has 10.9.0.1/24 with broadcast 10.9.0.255, so the program's broadcasts stay inside it.
exec unshare -n bash -c 'ip link set lo up && ip link add v0 type veth peer name v1 &&
  ip addr add 10.9.0.1/24 brd + dev v0 && ip link set v0 up && ip link set v1 up && exec "$@"' netns "$@"
