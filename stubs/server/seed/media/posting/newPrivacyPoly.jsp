<!-- Stand-in for the app backend's page (placeholder text). -->
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Privacy</title></head>
<body><h1>Privacy</h1><p>Placeholder page served by the local stand-in of the backend.</p></body></html>
