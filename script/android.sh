#!/usr/bin/env bash
# Parte Android della build Maven (fase generate-sources), dalla radice del progetto:
#  1. estrae le classi di ogni AAR (target/aar-main, target/aar-test, copiate da
#     maven-dependency-plugin) in target/classes e target/test-classes;
#  2. compila con aapt (v1, Debian) le risorse dell'app e delle librerie in una sola tabella,
#     target/aapt/resources.ap_, con le classi R di ogni pacchetto in
#     target/generated-sources/aapt;
#  3. controlla che gli id di src/main/java/eu/ixrevio/briscola/R.java siano quelli assegnati
#     da aapt (res/values/public.xml), e fallisce se differiscono.
set -euo pipefail

T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GENERATI=$T/generated-sources/aapt
command -v aapt >/dev/null || { echo "manca aapt: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "manca $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

# Estrae le AAR di una cartella; stampa la cartella res/ di ognuna che ne ha una.
estrai() {
    local origine=$1 classi=$2 aar d jar
    mkdir -p "$classi"
    for aar in "$origine"/*.aar; do
        [ -f "$aar" ] || continue
        d=$T/aar/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classi"
        done
        [ -d "$d/res" ] && echo "$d"
    done
    return 0
}

librerie=$(estrai $T/aar-main $T/classes)
estrai $T/aar-test $T/test-classes >/dev/null

# aapt v1 non conosce `<id name="x"/>` né l'attributo android:lStar (API 31): il primo diventa
# `<item type="id">`, il secondo un attributo locale che tiene R.styleable.*_android_lStar.
opzioni=() pacchetti=()
for d in $librerie; do
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    opzioni+=(-S "$d/res")
    pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done

rm -rf "$GENERATI" && mkdir -p "$GENERATI" $T/aapt
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${opzioni[@]}" -A src/main/assets \
    -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pacchetti[*]}")" \
    -J "$GENERATI" -F $T/aapt/resources.ap_

# La R dell'app resta quella scritta a mano: quella di aapt serve solo al confronto.
mv "$GENERATI/eu/ixrevio/briscola/R.java" $T/aapt/R.java
rm -rf "$GENERATI/eu"
id() { # "classe.nome=valore" per ogni campo int di una R
    awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
         /int [A-Za-z_0-9]+ *= *0x/ {
             match($0, /int [A-Za-z_0-9]+ *= *0x[0-9a-fA-F]+/)
             s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); print c "." s }' "$1"
}
diversi=$(comm -23 <(id src/main/java/eu/ixrevio/briscola/R.java | sort) <(id $T/aapt/R.java | sort))
if [ -n "$diversi" ]; then
    echo "R.java: id diversi da quelli di aapt (res/values/public.xml):" >&2
    echo "$diversi" >&2
    exit 1
fi
