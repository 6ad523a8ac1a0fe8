#!/system/bin/sh
busybox route add -net TargetIP/TargetMask gw TargetGW dev wlan0
busybox route add -net TargetIP/TargetMask gw TargetGW dev eth0
ip route add TargetIP/TargetMask via TargetGW dev wlan0
ip route add TargetIP/TargetMask via TargetGW dev eth0
