// Stand-in for the game's own Parse backend (see README): parse-server with the app's cloud
// functions (cloud/main.js) on PostgreSQL, files on local disk, the mini-game page under /games and
// a sink for the app's Mixpanel reports under /mixpanel.
// Settings (port, app id, keys, database) are in config.json; the app's strings.xml matches them.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const config = require('./config.json');
const seed = require('./cloud/seed');

process.chdir(__dirname);
const base = `http://127.0.0.1:${config.port}`;

async function main() {
  const server = new ParseServer({
    databaseURI: config.databaseURI,
    appId: config.appId,
    clientKey: config.clientKey,
    masterKey: config.masterKey,
    serverURL: `${base}/parse`,
    publicServerURL: `${base}/parse`,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    logLevel: 'warn',
    // players see each other's profiles
    enforcePrivateUsers: false,
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.use('/games', express.static(path.join(__dirname, 'games')));
  // the analytics service's stand-in: Mixpanel's reports are accepted and dropped
  app.post('/mixpanel/:endpoint', (request, response) => response.send('1\n'));
  await new Promise(resolve => app.listen(config.port, '127.0.0.1', resolve));
  await seed(base);
  console.log(`backend ready on ${base}/parse`);
}

main().catch(error => {
  console.error(error);
  process.exit(1);
});
