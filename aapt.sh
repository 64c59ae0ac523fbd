# Puts each AAR's classes on the class path and links the resources into R and target/resources.ap_.
set -e
cd target
rm -rf x gen && mkdir -p x gen classes
S= P=
for a in aar/*.aar; do
  d=x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -d $d/res ] && sed -i 's/<id name=/<item type="id" name=/' $d/res/values/*.xml && S="$S -S $d/res"
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $S -A ../src/main/assets -J gen --extra-packages ${P#:} -F resources.ap_
