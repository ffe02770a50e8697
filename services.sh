#!/bin/bash
# Installs MariaDB and Redis from Debian's packages where missing, starts both on loopback where
# not running, creates the producer's two databases and its user, and loads their schema.
# Run as root.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi

# Debian's configurations bind both servers to loopback.
mysqladmin ping >/dev/null 2>&1 || service mariadb start
redis-cli ping >/dev/null 2>&1 || service redis-server start
for i in $(seq 30); do
    mysqladmin ping >/dev/null 2>&1 && redis-cli ping >/dev/null 2>&1 && break
    sleep 1
done

# the databases and user named in src/main/resources/dranedor-dmp-producer.properties
mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS tools;
CREATE DATABASE IF NOT EXISTS memcached;
CREATE USER IF NOT EXISTS 'dmp'@'localhost' IDENTIFIED BY 'dmp';
GRANT ALL ON tools.* TO 'dmp'@'localhost';
GRANT ALL ON memcached.* TO 'dmp'@'localhost';
SQL
mysql tools < src/main/resources/tools-schema.sql
mysql memcached < src/main/resources/memcached-schema.sql
