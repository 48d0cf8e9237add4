#!/usr/bin/env bash
# Stand-in for the DroidBridge launcher starting the game with one part of DroidBridge LAN on a
# stand-in loader. It lays out the game folder run/ca.solsatra.droidbridgelauncher/files/PART
# inside a sandbox-like path of the launcher's, puts the mod jar and the e4mc (or e4mc Retro)
# stand-in into its mods folder, writes the Retro native stand-in into the launcher's native
# folder, and starts the stand-in loader there with the LibPatcher stand-in attached and the
# launcher's properties set. Build first (README).
# Usage: bash stubs/start.sh fabric-retro|forge-retro|fabric|neoforge
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
version=0.7.0
sandbox="$root/run/ca.solsatra.droidbridgelauncher"
case "${1:-}" in
  fabric-retro|forge-retro) part=001; e4mc=e4mc-retro; loader=${1%-retro} ;;
  fabric|neoforge) part=002; e4mc=e4mc; loader=$1 ;;
  *) echo "usage: bash stubs/start.sh fabric-retro|forge-retro|fabric|neoforge" >&2; exit 2 ;;
esac
game="$sandbox/files/$part"
natives="$sandbox/lib/arm64"
mkdir -p "$game/mods" "$sandbox/cache" "$natives"
rm -f "$game/mods/"*.jar
cp "$root/${part}_droidbridgelan/target/${part}_droidbridgelan-$version.jar" \
  "$root/stubs/$e4mc/target/stub-$e4mc-$version.jar" "$game/mods/"
java -cp "$root/stubs/retro-native/target/stub-retro-native-$version.jar" \
  ca.solsatra.droidbridgelan.stubs.RetroNativeImage "$natives/libdev_xhyrom_e4mc_shadow_netty_quiche.so"
cd "$game"
exec java -javaagent:"$root/stubs/libpatcher/target/DroidBridgeLibPatcher-$version.jar" \
  -Djava.io.tmpdir="$sandbox/cache" \
  -Ddroidbridge.e4mc.retro.agent=universal-v1 -Ddroidbridge.libpatcher.version=299 \
  -Ddroidbridge.e4mc.retro.native_library_dir="$natives" \
  -jar "$root/stubs/loaders/target/stub-loaders-$version.jar" "$loader" "mods/${part}_droidbridgelan-$version.jar"
