// Seed data of the backend stand-in, written at every start and only where missing: levels,
// level achievements with their rewards, the games (each unlocked by an achievement or from the
// start), and robot players with their avatars.
const fs = require('fs');
const path = require('path');

const M = { useMasterKey: true };
const LEVELS = 10;
const ACHIEVEMENTS = [
  { type: 'level_2', reward: 'New game: MEMORY', category: 'game' },
  { type: 'level_3', reward: 'New game: REFLEX', category: 'game' },
  { type: 'level_4', reward: 'Gold badge', category: 'badge' },
];
const GAMES = [
  { label: 'tapper', name: 'Tap Tap', unlock: null },
  { label: 'memory', name: 'Memory', unlock: 'level_2' },
  { label: 'reflex', name: 'Reflex', unlock: 'level_3' },
];
const ROBOTS = [
  { username: 'robot_anna', name: 'ANNA', country: 'it' },
  { username: 'robot_ben', name: 'BEN', country: 'us' },
  { username: 'robot_chloe', name: 'CHLOE', country: 'fr' },
  { username: 'robot_diego', name: 'DIEGO', country: 'es' },
];

async function ensure(className, key, value, fields) {
  const found = await new Parse.Query(className).equalTo(key, value).first(M);
  if (found) {
    return found;
  }
  const object = new Parse.Object(className);
  object.set(key, value);
  object.set(await fields());
  return object.save(null, M);
}

async function file(name) {
  const data = fs.readFileSync(path.join(__dirname, '..', 'seed', name)).toString('base64');
  return new Parse.File(name, { base64: data }).save(M);
}

module.exports = async function seed(base) {
  for (let n = 1; n <= LEVELS; n++) {
    await ensure('Level', 'number', n, async () => ({ label: `LEVEL ${n}`, max_xp: 100 * n }));
  }
  const achievements = {};
  for (const a of ACHIEVEMENTS) {
    const n = a.type.split('_')[1];
    achievements[a.type] = await ensure('Achievement', 'type', a.type, async () => {
      const reward = new Parse.Object('AchievementReward');
      reward.set({ title: a.reward, category: a.category, thumbnail: await file('reward.png') });
      await reward.save(null, M);
      return { name: `LEVEL ${n}`, title: `You reached level ${n}!`, rewards: [reward] };
    });
  }
  for (const g of GAMES) {
    await ensure('Game', 'label', g.label, async () => ({
      name: g.name,
      endpoint: `${base}/games/index.html?game=${g.label}`,
      enabled: true,
      previewTrain: await file(`${g.label}_preview.png`),
      ...(g.unlock ? { achievement: achievements[g.unlock] } : {}),
    }));
  }
  for (const r of ROBOTS) {
    await ensure('_User', 'username', r.username, async () => ({
      password: `${r.username}-${Math.random()}`, name: r.name, country: r.country, isRobot: true,
      avatar: await file('robot.png'),
    }));
  }
};
