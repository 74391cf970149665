#!/bin/sh
# Start the app: builds if needed, starts the stub backend and runs the app under Robolectric from
# SplashScreen, saving a PNG of each screen to target/screens/.
#   ./start.sh            signed-out start (splash, welcome slider)
#   ./start.sh login      then Log in with the seeded user (hunter@farwide.example / hunter123)
#   ./start.sh signedin   start already signed in (splash, main screen)
cd "$(dirname "$0")"
mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dfarwide.start="start $*" 2>&1 \
  | grep -E '^(screen|screens saved|stub backend):|ERROR|FAIL|Exception' 
ls target/screens/*.png 2>/dev/null
