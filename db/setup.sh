#!/bin/bash
# Readies the local MariaDB for Copain: installs and starts the server where needed,
# creates the database oscar and its user oscar/oscar (from 127.0.0.1), and loads the schema.
set -e
cd "$(dirname "$0")/.."
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
	for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS oscar CHARACTER SET utf8mb4;
	CREATE USER IF NOT EXISTS 'oscar'@'127.0.0.1' IDENTIFIED BY 'oscar';
	CREATE USER IF NOT EXISTS 'oscar'@'localhost' IDENTIFIED BY 'oscar';
	GRANT ALL ON oscar.* TO 'oscar'@'127.0.0.1';
	GRANT ALL ON oscar.* TO 'oscar'@'localhost';"
mariadb oscar < src/main/resources/oscar.sql
