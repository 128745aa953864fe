// Pan's multiplayer backend: Parse Server on the local PostgreSQL, with LiveQuery for the
// three classes the app watches. Started by start.sh; settings come from the environment.
const crypto = require('crypto');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT || 1337);
const host = process.env.PARSE_HOST || '127.0.0.1';

// Anyone holding the app id may create, read, change and delete rows; nobody may add fields.
const open = { '*': true };
const clp = { find: open, get: open, count: open, create: open, update: open, delete: open, addField: {} };

function defineClass(className, fields) {
    return { className, fields, classLevelPermissions: clp };
}

const definitions = [
    defineClass('Hosts', {
        hostId: { type: 'String' },
        name: { type: 'String' },
        version: { type: 'Number' },
        settings: { type: 'String' },
    }),
    defineClass('Messages', {
        addressTo: { type: 'String' },
        addressFrom: { type: 'String' },
        data: { type: 'String' },
    }),
    defineClass('Games', {
        hostId: { type: 'String' },
        createdById: { type: 'String' },
        seqNumber: { type: 'Number' },
        data: { type: 'String' },
    }),
];

ParseServer.startApp({
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://pan:pan@127.0.0.1:5432/pan',
    appId: process.env.PARSE_APP_ID || 'pan',
    // Only this process uses the master key (for the schema); a fresh one each start.
    masterKey: crypto.randomBytes(24).toString('hex'),
    serverURL: `http://${host}:${port}/parse`,
    host,
    port,
    mountPath: '/parse',
    allowClientClassCreation: false,
    schema: { definitions, strict: true, lockSchemas: true },
    liveQuery: { classNames: ['Hosts', 'Messages', 'Games'] },
    startLiveQueryServer: true,
}).catch((e) => {
    console.error(e);
    process.exit(1);
});
