#!/bin/sh
# STAND-IN for the DPDocProc document processor, which can't be had here. It is not the
# processor: it lets the DocGen library's DPDOCPROC engine run, be tried and be tested. Called as
#   dpdocproc.sh <QFS file> <data file> -uz<output file> -uip<ini> -ulf<log file> -unc0 [params...]
# it writes the document to the -uz file (a header line naming the QFS file and the parameters it
# got, then the data), appends a line to the -ulf log file and exits 0. A missing or unreadable
# data file: the reason goes to the log file and it exits 2.
qfs=$1
data=$2
shift 2
out= log= params=
for arg in "$@"; do
	case $arg in
		-uz*) out=${arg#-uz} ;;
		-ulf*) log=${arg#-ulf} ;;
		-uip*) ;;
		*) params="$params $arg" ;;
	esac
done
if [ ! -r "$data" ]; then
	echo "dpdocproc: cannot read data file $data" >> "$log"
	exit 2
fi
{ echo "QFS: $qfs; Parameters:$params"; cat "$data"; } > "$out" || exit 3
echo "dpdocproc: document $out made from $data" >> "$log"
