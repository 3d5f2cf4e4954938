#!/bin/bash
# The host run's starter (README): runs the app in Robolectric from its launcher and feeds it
# commands (see com/zalvono/host/HostRun.java for the list).
#   stubs/host/run.sh phone|tv [SCRIPT]     commands from SCRIPT, else from the standard input
# Surefire's forked JVM has no usable standard input (surefire talks to it over that pipe), so
# the JVM is told to read this shell's standard input through /proc/PID/fd/0 instead.
# Extra mvn options can be given in HOST_MVN_OPTS (e.g. "-o" or "-Dhost.log=true").
set -e
program=${1:?usage: run.sh phone|tv [SCRIPT]}
if [ -n "$2" ]; then
    script=$(realpath "$2")
else
    script=/proc/$$/fd/0
fi
cd "$(dirname "$0")/../.."
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-2[1-9]-jdk-* | tail -1)
mvn -B -q test -Dtest=HostRun -Dsurefire.failIfNoSpecifiedTests=false \
    -Dhost.program="$program" -Dhost.script="$script" -Dhost.cwd="$OLDPWD" $HOST_MVN_OPTS </dev/null
