appname="HelloCalneVia"
appver="1.0"
appcode="1"
packagename="com.example.hellocalnevia"
