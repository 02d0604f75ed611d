#!/bin/sh
# Makes the TestCerts/ PEM files that com.quateren.transport.test_ssl reads, in the directory given
# (default: the current one). test_ssl is then run from that directory. Needs openssl.
set -e
cd "${1:-.}"
mkdir -p TestCerts
cd TestCerts
ext=$(mktemp)
trap 'rm -f "$ext" *.csr *.srl' EXIT
echo "basicConstraints=critical,CA:TRUE" > "$ext"

key() { openssl genrsa -traditional -out "$1" 2048 2>/dev/null; }
# ca <name> <subject>: a self-signed CA, its key in <name>-key.pem
ca() { key "$1-key.pem"
       openssl req -new -x509 -sha256 -days 3650 -key "$1-key.pem" -subj "$2" \
           -addext "basicConstraints=critical,CA:TRUE" -out "$1.pem"; }
# sign <cert> <key> <subject> <issuer> <issuer key> [x509 options]: a certificate for key
sign() { cert=$1 k=$2 subj=$3 issuer=$4 issuerkey=$5; shift 5
         openssl req -new -sha256 -key "$k" -subj "$subj" -out "$cert.csr"
         openssl x509 -req -sha256 -days 3650 -in "$cert.csr" -CA "$issuer" -CAkey "$issuerkey" \
             -CAcreateserial "$@" -out "$cert" 2>/dev/null; }

ca test-cacert "/C=US/O=Quateren/OU=Engineering/CN=CommS Test CA"
ca test-cacert2 "/C=US/O=Quateren/OU=Engineering/CN=CommS Test CA 2"
ca test-chaincacert "/C=US/O=Quateren/OU=Engineering/CN=CommS Test Chain Root CA"

# test-cert.pem/test-key.pem, and the same pair in one file, issued by test-cacert.pem
key test-key.pem
sign test-cert.pem test-key.pem "/C=US/O=Quateren/OU=Engineering/CN=CommS Test Certificate 2003" \
     test-cacert.pem test-cacert-key.pem
cat test-cert.pem test-key.pem > test-certkey.pem

# test-cert2.pem, and it with its key in one file, issued by test-cacert2.pem
key test-key2.pem
sign test-cert2.pem test-key2.pem "/C=US/O=Quateren/OU=Engineering/CN=CommS Test Certificate 2" \
     test-cacert2.pem test-cacert2-key.pem
cat test-cert2.pem test-key2.pem > test-certkey2.pem

# test-chain.pem: a leaf and the intermediate CA that issued it, rooted at test-chaincacert.pem
key test-interkey.pem
sign test-intercert.pem test-interkey.pem "/C=US/O=Quateren/OU=Engineering/CN=CommS Test Intermediate CA" \
     test-chaincacert.pem test-chaincacert-key.pem -extfile "$ext"
key test-chainkey.pem
sign test-chaincert.pem test-chainkey.pem "/C=US/O=Quateren/OU=Engineering/CN=CommS Test Chain Certificate" \
     test-intercert.pem test-interkey.pem
cat test-chaincert.pem test-intercert.pem > test-chain.pem
