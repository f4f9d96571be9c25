#!/bin/sh
# Starts the IDE with the plug-in and the stand-ins as ./build.sh built them, on the workspace given (default: workspace/).
cd "$(dirname "$0")"
exec java -jar ~/.m2/repository/org/eclipse/platform/org.eclipse.equinox.launcher/1.7.100/org.eclipse.equinox.launcher-1.7.100.jar \
  -configuration target/work/configuration -data "${1:-workspace}" -application org.eclipse.ui.ide.workbench
