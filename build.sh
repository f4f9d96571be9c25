#!/bin/sh
# Builds stubs/ and the plug-in in one reactor (releng/pom.xml) and runs the UI plug-in tests under Xvfb.
# Tycho 4 needs Maven >= 3.9: fetched once from Maven Central with the system mvn into .mvn/ (kept out of git).
set -e
cd "$(dirname "$0")"
MVN_VERSION=3.9.11
M="$PWD/.mvn/apache-maven-$MVN_VERSION/bin/mvn"
if [ ! -x "$M" ]; then
  tmp=$(mktemp -d)   # outside the project, so the system Maven does not read .mvn/
  (cd "$tmp" && mvn -q -B dependency:copy -Dartifact=org.apache.maven:apache-maven:$MVN_VERSION:tar.gz:bin -DoutputDirectory="$tmp")
  tar xzf "$tmp/apache-maven-$MVN_VERSION-bin.tar.gz" -C .mvn
  rm -rf "$tmp"
fi
exec xvfb-run -a "$M" -B -f releng/pom.xml clean verify "$@"
