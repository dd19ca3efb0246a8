#!/bin/bash
# generate-sources step (exec-maven-plugin), after dependency:build-classpath wrote the AAR paths to target/aars.txt.
# Unpacks each AAR, puts its classes.jar (+ libs/*.jar) into target/classes, runs aapt over app + library res/
# -> target/generated-sources/r/**/R.java (app package and every library package) and target/resources.ap_
set -euo pipefail
cd "$(dirname "$0")"
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/classes $T/generated-sources/r
res=(); pkgs=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt2-isms that aapt v1 rejects: <id name=..>, android: attrs re-declared with a format, @id/x before @+id/x
    find "$d/res" -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" -I $FW \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
# aapt writes the same R (every resource) into each package: keep the app's whole, and let each library's R
# inherit its fields (javac then compiles one R instead of ~50, each several MB)
app=$T/generated-sources/r/com/gartavan/camera/R.java
sed -i 's/^    public static final class /    public static class /' "$app"
inner=$(sed -n 's/^    public static class \([a-z_]*\) {.*/\1/p' "$app")
find $T/generated-sources/r -name R.java ! -path "$app" | while read -r f; do
  pkg=$(sed -n 's/^package \(.*\);/\1/p' "$f")
  { echo "package $pkg;"; echo "public final class R {"
    for c in $inner; do echo "    public static final class $c extends com.gartavan.camera.R.$c {}"; done
    echo "}"; } > "$f"
done
