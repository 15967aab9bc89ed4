// Cloud functions of the backend stand-in, as the app calls them. Every answer is computed from
// the stored data. Duel: one per player and other player (subject sees it on their home, object is
// the other), with the state of its latest match. GameScore: best score and games played per user
// and game, one row for all time (period "all") and one per month (period "YYYY-MM").
// WeekPoints: leaderboard points per user and week (weeks end Sunday 24:00 GMT).
// "None" is answered as undefined (no result at all), which the Android SDK reads as null; a
// JSON null would reach the app as JSONObject.NULL.
const M = { useMasterKey: true };
const WIN_XP = 50, LOSS_XP = 20, WIN_POINTS = 3, LOSS_POINTS = 1;

const pointer = (className, id) => Parse.Object.extend(className).createWithoutData(id);
const caller = request => {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  return request.user;
};
const randomScore = () => 10 + Math.floor(Math.random() * 50);

function weekKey(weekDelta) {
  const monday = new Date();
  monday.setUTCHours(0, 0, 0, 0);
  monday.setUTCDate(monday.getUTCDate() - ((monday.getUTCDay() + 6) % 7) - 7 * (weekDelta || 0));
  return monday.toISOString().slice(0, 10);
}

function monthKey() {
  const now = new Date();
  return `${now.getUTCFullYear()}-${String(now.getUTCMonth() + 1).padStart(2, '0')}`;
}

function matchQuery() {
  return new Parse.Query('Match').include(['game', 'challenger', 'opponent']);
}

function duelQuery() {
  return new Parse.Query('Duel').include(['subject', 'object', 'match', 'match.game', 'match.challenger', 'match.opponent']);
}

async function duelOf(subject, object) {
  return duelQuery().equalTo('subject', subject).equalTo('object', object).first(M);
}

async function setDuel(subject, object, match, state) {
  const duel = (await duelOf(subject, object)) || new Parse.Object('Duel', { subject, object, won: 0, lost: 0 });
  duel.set({ match, state });
  return duel.save(null, M);
}

async function randomOf(query) {
  const count = await query.count(M);
  if (count === 0) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'nothing to choose from');
  return query.skip(Math.floor(Math.random() * count)).first(M);
}

const randomGame = () => randomOf(new Parse.Query('Game').equalTo('enabled', true));
const randomRobot = () => randomOf(new Parse.Query(Parse.User).equalTo('isRobot', true));

function getMatch(id) {
  return matchQuery().get(id, M);
}

async function addGameScore(user, game, point) {
  for (const period of ['all', monthKey()]) {
    const score = (await new Parse.Query('GameScore').equalTo('user', user).equalTo('game', game)
      .equalTo('period', period).first(M)) || new Parse.Object('GameScore', { user, game, period, score: point, count: 0 });
    score.set('score', Math.max(score.get('score'), point));
    score.increment('count');
    await score.save(null, M);
  }
}

async function levelOf(number) {
  return new Parse.Query('Level').equalTo('number', number).first(M);
}

async function addXp(user, xp) {
  await user.fetch(M);
  let level = user.get('level') || 1;
  let total = (user.get('xp') || 0) + xp;
  let levelRef = await levelOf(level);
  while (levelRef && total >= levelRef.get('max_xp')) {
    const next = await levelOf(level + 1);
    if (!next) break;
    total -= levelRef.get('max_xp');
    level += 1;
    levelRef = next;
    const achievement = await new Parse.Query('Achievement').equalTo('type', `level_${level}`).first(M);
    if (achievement) {
      await new Parse.Object('UserAchievement', { user, achievement, seen: false }).save(null, M);
      const locked = await new Parse.Query('UserGame').equalTo('user', user).equalTo('achievement', achievement).find(M);
      for (const userGame of locked) userGame.set('unlocked', true);
      await Parse.Object.saveAll(locked, M);
    }
  }
  user.set({ level, xp: total, level_ref: levelRef });
  await user.save(null, M);
}

async function addWeekPoints(user, points) {
  const week = weekKey(0);
  const row = (await new Parse.Query('WeekPoints').equalTo('user', user).equalTo('week', week).first(M))
    || new Parse.Object('WeekPoints', { user, week, points: 0 });
  row.increment('points', points);
  await row.save(null, M);
}

async function scoreChallenger(match, point) {
  match.set('challengerPoint', point);
  await match.save(null, M);
  await addGameScore(match.get('challenger'), match.get('game'), point);
  await setDuel(match.get('challenger'), match.get('opponent'), match, 'WAIT_ACCEPT');
  await setDuel(match.get('opponent'), match.get('challenger'), match, 'ACCEPT');
}

// The opponent's score ends the match: a tie goes to the opponent.
async function scoreOpponent(match, point) {
  match.set('opponentPoint', point);
  await match.save(null, M);
  const challenger = match.get('challenger'), opponent = match.get('opponent');
  await addGameScore(opponent, match.get('game'), point);
  const opponentWon = point >= match.get('challengerPoint');
  const winner = opponentWon ? opponent : challenger, loser = opponentWon ? challenger : opponent;
  // The challenged player sees the result right after scoring; only the challenger has it to view.
  const stateOf = player => player === challenger ? 'VIEW_RESULT' : 'NONE';
  const winnerDuel = await setDuel(winner, loser, match, stateOf(winner));
  const loserDuel = await setDuel(loser, winner, match, stateOf(loser));
  winnerDuel.increment('won');
  loserDuel.increment('lost');
  await Parse.Object.saveAll([winnerDuel, loserDuel], M);
  await addXp(winner, WIN_XP);
  await addXp(loser, LOSS_XP);
  await addWeekPoints(winner, WIN_POINTS);
  await addWeekPoints(loser, LOSS_POINTS);
}

// A new user starts at level 1 with a UserGame per game, locked behind the game's achievement.
Parse.Cloud.beforeSave(Parse.User, async request => {
  if (!request.original) {
    request.object.set({ level: 1, xp: 0, score: 0, level_ref: await levelOf(1) });
  }
});

Parse.Cloud.afterSave(Parse.User, async request => {
  if (request.original) return;
  const games = await new Parse.Query('Game').find(M);
  await Parse.Object.saveAll(games.map(game => new Parse.Object('UserGame', {
    user: request.object, game, unlocked: !game.get('achievement'),
    ...(game.get('achievement') ? { achievement: game.get('achievement') } : {}),
  })), M);
});

Parse.Cloud.define('getDuels', async request =>
  duelQuery().equalTo('subject', caller(request)).descending('updatedAt').limit(1000).find(M));

Parse.Cloud.define('createMatch', async request => {
  const me = caller(request);
  const opponent = request.params.opponent
    ? await new Parse.Query(Parse.User).get(request.params.opponent, M) : await randomRobot();
  const match = await new Parse.Object('Match', { challenger: me, opponent, game: await randomGame() }).save(null, M);
  await setDuel(me, opponent, match, 'START');
  await setDuel(opponent, me, match, 'WAIT_START');
  return getMatch(match.id);
});

Parse.Cloud.define('createWelcomeMatch', async request => {
  const me = caller(request);
  const robot = await randomRobot();
  const match = await new Parse.Object('Match', { challenger: robot, opponent: me, game: await randomGame() }).save(null, M);
  await scoreChallenger(match, randomScore());
  return getMatch(match.id);
});

Parse.Cloud.define('setScoreForChallenger', async request => {
  const me = caller(request);
  const match = await getMatch(request.params.match);
  if (match.get('challenger').id !== me.id) throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'not the challenger');
  await scoreChallenger(match, request.params.point);
  if (match.get('opponent').get('isRobot')) {
    await scoreOpponent(match, randomScore());
  }
  return getMatch(match.id);
});

Parse.Cloud.define('setScoreForOpponent', async request => {
  const me = caller(request);
  const match = await getMatch(request.params.match);
  if (match.get('opponent').id !== me.id) throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'not the opponent');
  await scoreOpponent(match, request.params.point);
  return getMatch(match.id);
});

Parse.Cloud.define('viewResult', async request => {
  const me = caller(request);
  const match = await getMatch(request.params.match);
  const other = match.get('challenger').id === me.id ? match.get('opponent') : match.get('challenger');
  const duel = await duelOf(me, other);
  if (duel && duel.get('match').id === match.id) {
    duel.set('state', 'NONE');
    await duel.save(null, M);
  }
  return duel;
});

Parse.Cloud.define('validateDuel', async request => {
  const me = caller(request);
  const duel = await duelQuery().get(request.params.duelId, M).catch(() => null);
  if (!duel || duel.get('subject').id !== me.id || !duel.get('match')) return undefined;
  const players = [duel.get('match').get('challenger').id, duel.get('match').get('opponent').id];
  return players.includes(me.id) && players.includes(duel.get('object').id) ? duel.id : undefined;
});

Parse.Cloud.define('cleanDuel', async request => {
  const me = caller(request);
  const duel = await new Parse.Query('Duel').equalTo('subject', me).get(request.params.duel, M);
  duel.set('state', 'NONE');
  return duel.save(null, M);
});

Parse.Cloud.define('getDuelBetweenUsers', async request =>
  (await duelOf(caller(request), pointer('_User', request.params.opponent))) || undefined);

Parse.Cloud.define('getGamesHighScores', async request =>
  new Parse.Query('GameScore').equalTo('user', pointer('_User', request.params.userId))
    .equalTo('period', 'all').include('game').find(M));

Parse.Cloud.define('getGameHighScore', async request =>
  (await new Parse.Query('GameScore').equalTo('user', pointer('_User', request.params.userId))
    .equalTo('game', pointer('Game', request.params.gameId)).equalTo('period', 'all').first(M)) || undefined);

Parse.Cloud.define('getGameScore', async request => {
  const period = request.params.allTime ? 'all' : monthKey();
  return new Parse.Query('GameScore').equalTo('game', pointer('Game', request.params.gameId))
    .equalTo('period', period).include(['user', 'game']).descending('score').limit(100).find(M);
});

// Users ranked by the points of the asked week, each with score set to those points.
Parse.Cloud.define('getWeekLeaderboard', async request => {
  const rows = await new Parse.Query('WeekPoints').equalTo('week', weekKey(request.params.weekDelta))
    .include('user').descending('points').limit(1000).find(M);
  return rows.filter(row => row.get('user') && (!request.params.country || row.get('user').get('country') === request.params.country))
    .slice(0, 100)
    // a fresh copy, since a changed object would be sent back as a bare pointer
    .map(row => Parse.Object.fromJSON({ ...row.get('user').toJSON(), className: '_User', score: row.get('points') }));
});

Parse.Cloud.define('getUserGames', async request =>
  new Parse.Query('UserGame').equalTo('user', pointer('_User', request.params.user))
    .include(['game', 'achievement', 'user']).ascending('createdAt').find(M));

Parse.Cloud.define('getUnseenUserAchievement', async request =>
  new Parse.Query('UserAchievement').equalTo('user', caller(request)).equalTo('seen', false)
    .include(['achievement', 'achievement.rewards']).find(M));

Parse.Cloud.define('setSeenUserAchievement', async request => {
  const rows = await new Parse.Query('UserAchievement').equalTo('user', caller(request))
    .containedIn('objectId', request.params.achievementIds || []).find(M);
  rows.forEach(row => row.set('seen', true));
  await Parse.Object.saveAll(rows, M);
  return rows.length;
});

Parse.Cloud.define('getEngagedUsers', async request =>
  new Parse.Query(Parse.User).containedIn('username', request.params.phoneList || []).find(M));
