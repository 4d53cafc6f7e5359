#!/usr/bin/env bash
# Builds and tests the project against real PostgreSQL and Firebird 3 servers (Debian's packages), run as root:
# installs and starts both, creates the user and database iotspi (password iotspi) on each, then runs the tests.
set -e
cd "$(dirname "$0")"
export DEBIAN_FRONTEND=noninteractive
if ! dpkg -s postgresql firebird3.0-server maven > /dev/null 2>&1
then
	apt-get update
	apt-get install -y postgresql firebird3.0-server maven
fi
# a lock file left behind by a server that no longer runs would stop PostgreSQL from starting
if ! pidof postgres > /dev/null
then
	rm -f /var/run/postgresql/.s.PGSQL.*
fi
service postgresql start
/etc/init.d/firebird3.0 start
su postgres -c "dropdb --if-exists iotspi && dropuser --if-exists iotspi && psql -qc \"CREATE USER iotspi PASSWORD 'iotspi'\" && createdb -O iotspi iotspi"
FDB=/var/lib/firebird/3.0/data/iotspi.fdb
if [ ! -f $FDB ]
then
	. /etc/firebird/3.0/SYSDBA.password
	isql-fb -q <<SQL
CREATE DATABASE 'localhost:$FDB' USER 'SYSDBA' PASSWORD '$ISC_PASSWORD';
CREATE OR ALTER USER IOTSPI PASSWORD 'iotspi';
GRANT CREATE TABLE TO USER IOTSPI;
COMMIT;
SQL
fi
mvn -B test
