#!/usr/bin/env bash
# Installs what the build and the stand-ins need on a Debian machine (as root): Debian's aapt and
# android-framework-res for the resources, MariaDB for the backend stand-in; starts MariaDB when it
# is not running and gives the stand-in its database user.
set -eu
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v mariadbd >/dev/null || need+=(mariadb-server)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
if ! mariadb-admin ping --silent 2>/dev/null; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (setsid mariadbd --user=mysql >/tmp/mariadbd.log 2>&1 &)
    for _ in $(seq 1 60); do mariadb-admin ping --silent 2>/dev/null && break; sleep 0.5; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS sensecure;
CREATE USER IF NOT EXISTS 'sensecure'@'localhost' IDENTIFIED BY 'sensecure';
CREATE USER IF NOT EXISTS 'sensecure'@'127.0.0.1' IDENTIFIED BY 'sensecure';
GRANT ALL ON sensecure.* TO 'sensecure'@'localhost';
GRANT ALL ON sensecure.* TO 'sensecure'@'127.0.0.1';"
