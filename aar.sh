#!/usr/bin/env bash
# Run by Maven first: AAR classes into target/classes; Debian's aapt makes their R classes and voxmap.ap_.
set -e
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies
cd target
rm -rf aars r && mkdir aars r
# Oldest first: the newest classes win.
for a in $(ls dependency/*.aar | awk -F- '{print $NF, $0}' | sort -V | cut -d' ' -f2); do
  d=aars/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  # aapt v1 and the API 29 framework know no <id name=.../>, res/*-v31.. or android:lStar.
  rm -rf $d/res/*-v3[1-9]*
  find $d -path '*/res/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
  pkgs=$pkgs:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $(ls -d aars/*/res | sed 's/^/-S /') \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F voxmap.ap_ --extra-packages ${pkgs#:}
rm -r r/com/bralelin/voxmap/R.java dependency
javac -d classes $(find r -name R.java)
