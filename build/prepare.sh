#!/usr/bin/env bash
# Run by Maven at generate-sources (argument: the JDK's java.home). Puts the AARs' classes on the
# class path, makes R and the resources apk with Debian's aapt, and builds libpaintbynumber with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
t=target
mkdir -p $t/classes $t/test-classes $t/native $t/generated-sources/r

# Each AAR: unpacked once into target/aar/<kind>-x/<name>, its jars into classes or test-classes.
for kind in main test; do
    dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
    for aar in $t/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$t/aar/$kind-x/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d $dest -x 'META-INF/*'
        done
        # aapt v1 reads what aapt2 wrote only after these three mends.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
                -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        fi
    done
done

# R for the app and every library package, and the resources apk that Robolectric loads.
stamp=$t/resources.ap_
if [ ! -e $stamp ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $stamp | head -1)" ]; then
    args=() pkgs=()
    for dir in $t/aar/main-x/*; do
        [ -d "$dir/res" ] && args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
    extra=$(IFS=:; echo "${pkgs[*]}")
    aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" \
        -A src/main/assets --extra-packages "$extra" -J $t/generated-sources/r -F $stamp
fi

# The conversion library, for the machine it runs on.
lib=$t/native/libpaintbynumber.so
if [ ! -e $lib ] || [ src/main/cpp/paintbynumber.c -nt $lib ]; then
    gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
        -o $lib src/main/cpp/paintbynumber.c -lm
fi
