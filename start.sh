mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false "$@"
