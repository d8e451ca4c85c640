#!/usr/bin/env bash
# Prepares what Maven can't do for an Android build: fetches the AARs and jars of android-deps.txt,
# unpacks their classes into target/android/deps.jar (a system dependency of pom.xml), and builds
# the resources with Debian's aapt into R classes and target/android/res.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
out=target/android
mkdir -p $out
if [ ! -f $out/deps.jar ] || [ android-deps.txt -nt $out/deps.jar ]; then
  rm -rf $out/lib $out/classes $out/res && mkdir -p $out/lib $out/classes $out/res
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    grep -v '^#' android-deps.txt | while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > $out/deps-pom.xml
  mvn -B -q -f $out/deps-pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$out/lib"
  for f in $out/lib/*; do
    n=$(basename "${f%.*}")
    if [[ $f == *.aar ]]; then
      t=$out/aar/$n && rm -rf "$t" && mkdir -p "$t" && unzip -q -o "$f" -d "$t"
      jars=$(ls "$t"/classes.jar "$t"/libs/*.jar 2>/dev/null || true)
      if [ -d "$t/res" ]; then
        # aapt 10 reads framework-res of API 29: drop newer folders and attributes, and write
        # <id> tags as items.
        find "$t/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        find "$t/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
          -e '/<attr name="android:lStar"\s*\/>/d' {} +
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/AndroidManifest.xml" | head -1 > "$t/package"
      fi
    else
      jars=$f
    fi
    for j in $jars; do
      unzip -qq -o "$j" -x 'META-INF/*.kotlin_module' -d $out/classes
      # Each module keeps its own Kotlin module file, renamed so that none overwrites another.
      for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        unzip -p "$j" "$m" > "$out/classes/META-INF/${n}-$(basename "$m")"
      done
    done
  done
  jar cf0 $out/deps.jar -C $out/classes .
fi
# Resources: the app's own first, then each AAR's, one R class for every package.
res=(-S src/main/res) pkgs=()
for p in $out/aar/*/package; do d=$(dirname "$p"); res+=(-S "$d/res"); pkgs+=("$(cat "$p")"); done
rm -rf $out/gen $out/rclasses && mkdir -p $out/gen $out/rclasses
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/gen -F $out/res.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f $out/gen/com/lanletia/sync/R.java
javac -nowarn -d $out/rclasses $(find $out/gen -name '*.java')
(cd $out/rclasses && jar cf0 ../r.jar .)
