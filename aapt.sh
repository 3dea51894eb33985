#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) before compiling: unpacks the aars that
# maven-dependency-plugin copied under TARGET/aar, puts the library classes on the class path
# (the app's in TARGET/classes, androidx.test's in TARGET/test-classes) and compiles the app's res/
# with every library's into R classes and the resources apk that Robolectric reads.
set -euo pipefail
target=$1
rdir=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$rdir"
res_args=()
packages=()
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$kind"/*.aar; do
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
        done
        if [ "$kind" = main ]; then
            if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$rdir" "${assets[@]}" -F "$target/resources.ap_"
