#!/bin/bash
# Stand-in for the DR HA script of the OMP platform ($MONITOR_ROOT/script/modify_dr_ha.sh, outside the product),
# which logs in to the OMP node and sets a store password of its DR HA settings.
# Called by "-main sync_dr_ha" as: modify_dr_ha.sh <omp ip> <login user> <target>, with the login password, the
# ossadm password and the new value on stdin. It records what it was given, one line per call, in
# modify_dr_ha.record next to itself: "<omp ip> <login user> <target> <value>".
omp_ip=$1
login_user=$2
target=$3
read -r -s login_pwd
read -r -s ossadm_pwd
read -r -s value
if [ -z "${omp_ip}" ] || [ -z "${login_user}" ] || [ -z "${target}" ] || [ -z "${login_pwd}" ] \
    || [ -z "${ossadm_pwd}" ] || [ -z "${value}" ]; then
    echo "missing argument or input"
    exit 1
fi
case "${target}" in
    etcd_pwd_of_ks|etcd_pwd_of_ts) ;;
    *) echo "unknown target ${target}"; exit 1 ;;
esac
echo "${omp_ip} ${login_user} ${target} ${value}" >> "$(dirname "$0")/modify_dr_ha.record"
echo "modified ${target} on ${omp_ip}"
