# Stand-in for the tier-list sites, Mojang's API and the skin server: start/stop helpers, sourced by stubs/run-client.sh.
# Needs STUBS_CP (the stubs jar and its dependencies). sites_start exports SITES_OPTS for the client's JVM.

SITES_HOSTS="pvptiers.com subtiers.net mctiers.net www.tiermc.com pvphq.com www.mcpvp.com api.mojang.com sessionserver.mojang.com textures.minecraft.net"
SITES_HOME="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
SITES_PID=

sites_answers() {
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null
}

# sites_start <rundir>: certificate (once), hosts file, server on 127.0.0.1:443, SITES_OPTS.
sites_start() {
    local run="$1" san="" h i
    mkdir -p "$run/logs" && run="$(cd "$run" && pwd)" || return 1
    if sites_answers; then
        echo "sites: 127.0.0.1:443 is already taken" >&2
        return 1
    fi
    if [ ! -f "$run/sites.p12" ]; then
        for h in $SITES_HOSTS localhost; do san="$san${san:+,}dns:$h"; done
        keytool -genkeypair -alias sites -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=Lite Tiers sites stand-in" -ext "SAN=$san" -storetype PKCS12 \
            -keystore "$run/sites.p12" -storepass changeit -keypass changeit >"$run/logs/keytool.log" 2>&1 \
            || { echo "sites: keytool failed, see $run/logs/keytool.log" >&2; rm -f "$run/sites.p12"; return 1; }
    fi
    echo "127.0.0.1 localhost $SITES_HOSTS" >"$run/hosts"
    java -cp "$STUBS_CP" dev.valvario.stubs.sites.SitesServer "$SITES_HOME/sites" "$run/sites.p12" changeit \
        >"$run/logs/sites.log" 2>&1 &
    SITES_PID=$!
    for i in $(seq 100); do
        if sites_answers; then
            export SITES_OPTS="-Djdk.net.hosts.file=$run/hosts -Djavax.net.ssl.trustStore=$run/sites.p12 -Djavax.net.ssl.trustStorePassword=changeit"
            return 0
        fi
        kill -0 "$SITES_PID" 2>/dev/null || break
        sleep 0.2
    done
    echo "sites: the server did not start, see $run/logs/sites.log" >&2
    sites_stop
    return 1
}

sites_stop() {
    if [ -n "$SITES_PID" ]; then
        kill "$SITES_PID" 2>/dev/null || true
        wait "$SITES_PID" 2>/dev/null || true
        SITES_PID=
    fi
}
