#!/usr/bin/env bash
# The README's test command: installs and starts what the tests need, then runs them.
set -e
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
if ! mysqladmin ping >/dev/null 2>&1; then
    command -v mariadbd >/dev/null || { apt-get update -q && apt-get install -y -q mariadb-server; }
    service mariadb start
fi
command -v tesseract >/dev/null || { apt-get update -q && apt-get install -y -q tesseract-ocr; }
mysql -e "CREATE DATABASE IF NOT EXISTS hn_test DEFAULT CHARSET utf8mb4;
    CREATE USER IF NOT EXISTS 'hn'@'localhost' IDENTIFIED BY 'hn';
    GRANT ALL ON hn_test.* TO 'hn'@'localhost';"
bash stubs/start.sh
mvn -B test
