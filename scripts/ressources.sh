#!/bin/sh
# Appelé par Maven (generate-sources), avec le dossier src/main de Capacitor : extrait les classes
# des AAR que maven-dependency-plugin a copiés, puis fait avec aapt les ressources Android de
# l'application et de ses bibliothèques : le paquet de ressources que Robolectric lit et les
# classes R des bibliothèques. La classe R de l'application reste celle du dépôt.
set -e
capacitor=$1
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res="-S src/main/res -S $capacitor/res"
paquets=""
# Les AAR de test (ceux de Robolectric) ne donnent que leurs classes, à target/test-classes.
for aar in $t/aar-test/*.aar; do
    unzip -p "$aar" classes.jar > $t/aar-x/classes.jar
    unzip -qo $t/aar-x/classes.jar -d $t/test-classes
done
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then
        # aapt v1 refuse <id name="x"/> : la même ressource s'écrit <item name="x" type="id"/>.
        find "$d/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' {} +
        res="$res -S $d/res"
        paquets="$paquets:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
# Une seule table de ressources ; ses ids pour l'application sont ceux de res/values/public.xml.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "${paquets#:}" -F $t/ressources.ap_
