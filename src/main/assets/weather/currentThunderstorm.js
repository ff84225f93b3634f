{
 "temperature": {
  "value": "24"
 },
 "sky": {
  "description": {
   "value": "Thunderstorm"
  },
  "clouds": {
   "value": "overcast"
  },
  "precipitation": {
   "mode": "rain",
   "intensity": "heavy",
   "probability": "0.9"
  },
  "thunderstorm": {
   "have": true
  }
 },
 "wind": {
  "speed": {
   "value": "9"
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
  "value": "2016-05-05T12:00:00Z"
 },
 "downloadTime": "2016-05-05T12:00:00Z",
 "updateTime": {
  "value": "2016-05-05T12:00:00Z"
 },
 "provider": {
  "id": "demo"
 }
}