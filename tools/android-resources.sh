#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks every AAR that Maven
# resolved, puts its classes on the class path (main AARs into classes/, test-only ones into
# test-classes/), compiles src/main/res with the AARs' res through Debian's aapt into R classes
# (yo.app, yo.lib, rs.lib and each AAR's package, compiled into classes/) and a resource apk, and tells Robolectric where
# that apk, the manifest and the assets are (com/android/tools/test_config.properties). It also
# compiles the project's native libraries (src/main/jni) for the hosting JVM.
set -euo pipefail
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar/x"
res_args=()
packages="yo.lib:rs.lib"
unpack() { # $1 aar, $2 classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir="$out/aar/x/$name"
    if [ ! -f "$dir/.done" ] || [ "$1" -nt "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        touch "$dir/.done"
    fi
}
for aar in "$out"/aar/main/*.aar; do
    [ -e "$aar" ] || continue
    unpack "$aar" "$out/classes"
    dir="$out/aar/x/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages="$packages:$pkg"
    fi
done
for aar in "$out"/aar/test/*.aar; do
    [ -e "$aar" ] || continue
    [ -e "$out/aar/main/$(basename "$aar")" ] && continue
    unpack "$aar" "$out/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$packages" >/dev/null
# R is compiled here, not by the compiler plugin, so that the exclusion list's package patterns never hit it.
# Its ids are constants that javac copies into the classes that read them: when they change, the
# project's classes are dropped so that the compiler plugin builds them again.
find "$out/generated-sources/r" -name R.java | sort > "$out/generated-sources/r.list"
sum=$(xargs cat < "$out/generated-sources/r.list" | md5sum | cut -d' ' -f1)
if [ "$(cat "$out/generated-sources/r.sum" 2>/dev/null)" != "$sum" ]; then
    rm -rf "$out/classes/yo" "$out/classes/rs" "$out/test-classes/yo" "$out/test-classes/rs"
    echo "$sum" > "$out/generated-sources/r.sum"
fi
javac -nowarn -encoding UTF-8 --release 17 -d "$out/classes" @"$out/generated-sources/r.list"

# The project's own native libraries (src/main/jni/<name>.c -> lib<name>.so), for the JVM that hosts
# the app here; -Djava.library.path points the tests at them
if compgen -G "$base/src/main/jni/*.c" >/dev/null; then
    jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    mkdir -p "$out/native"
    for c in "$base"/src/main/jni/*.c; do
        lib="$out/native/lib$(basename "$c" .c).so"
        if [ ! -f "$lib" ] || [ "$c" -nt "$lib" ]; then
            gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$c"
        fi
    done
fi

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=yo.app
PROPS
