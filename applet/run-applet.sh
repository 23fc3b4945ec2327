#!/usr/bin/env bash
# Starts ViewEngineApplet in its host, IcedTea-Web's javaws (apt-get install icedtea-netx), after
# `mvn package`. Extra arguments go to javaws, e.g. -param modelURL=file:///tmp/car.zae
# The applet runs trusted and without prompts: a policy file and the javaws settings are written
# under target/ here, with this checkout's paths.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
config="$root/target/icedtea-config"
mkdir -p "$config/icedtea-web"
cat > "$config/java.policy" <<POLICY
grant codeBase "file:$root/target/-" {
	permission java.security.AllPermission;
};
POLICY
cat > "$config/icedtea-web/deployment.properties" <<PROPS
deployment.security.level=ALLOW_UNSIGNED
deployment.user.security.policy=file\:$config/java.policy
deployment.manifest.attributes.check=NONE
PROPS
sed "s#<jnlp #<jnlp codebase=\"file://$root/target/\" #" "$root/applet/ViewEngineApplet.jnlp" > "$root/target/ViewEngineApplet.jnlp"
export XDG_CONFIG_HOME="$config"
exec javaws -Xnofork -J-Djava.library.path="$root/target/native" -jnlp "$root/target/ViewEngineApplet.jnlp" "$@"
