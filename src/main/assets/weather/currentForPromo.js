{
 "temperature": {
  "value": "16"
 },
 "sky": {
  "description": {
   "value": "Partly cloudy"
  },
  "clouds": {
   "value": "partlyCloudy"
  },
  "precipitation": {
   "mode": "no"
  }
 },
 "wind": {
  "speed": {
   "value": "2"
  },
  "direction": {
   "value": "220"
  }
 },
 "humidity": {
  "value": "0.7"
 },
 "pressure": {
  "value": "1012"
 },
 "visibility": {
  "value": "unlimited"
 },
 "observationTime": {
  "value": "2017-04-15T04:00:00Z"
 },
 "downloadTime": "2017-04-15T04:00:00Z",
 "updateTime": {
  "value": "2017-04-15T04:00:00Z"
 },
 "provider": {
  "id": "demo"
 }
}