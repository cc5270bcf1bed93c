/*
 * Stands in for the game's battle script: a small plain simulation, not the real game's rules.
 * Simulation.java runs it as a classic script and calls the global Battle. start(config) picks one
 * branch, and every frame is computed from the config and the player's actions:
 *   - localMatch: the modes classic_5v5/3v3/1v1, aram, urf and training against bots of an AI tier;
 *     one lane with two towers and a nexus per side, minion waves, fountains, shop, levels;
 *   - adventure: 渡劫闯关 (stage) and 九州世界 (world) with a saved progress string; online, the
 *     progress is kept by the game server (stage/progress, world/progress) and 九州世界 opens
 *     /ws/world, which shows its channel and the other players there;
 *   - onlineMatch and spectateMatch (config.wsUrl, matchId, token, spectate): the match still runs
 *     here as a local match, and a link to the game server identifies it, measures the round trip,
 *     streams its state to spectators and ends it (see "online" below).
 * The shared core below (units, stats, combat, skills, the own-hero panel) serves both branches.
 */
var Battle = (function () {
  'use strict';

  var MAP = 14870;
  var HEROES = {
    pk_jianxian: { name: '玄霄', hp: 640, mp: 300, ad: 66, ap: 0, armor: 30, mr: 32, range: 175, as: 0.75, ms: 345,
      skills: ['惊鸿剑', '剑气护体', '踏风步', '万剑归宗'], costs: [40, 60, 45, 100], cds: [6, 14, 10, 60], ranges: [650, 0, 450, 700] },
    vagner: { name: '瓦格纳', hp: 720, mp: 280, ad: 60, ap: 0, armor: 38, mr: 32, range: 175, as: 0.65, ms: 335,
      skills: ['裂地斩', '铁壁', '冲锋', '震地怒吼'], costs: [35, 50, 50, 100], cds: [7, 16, 12, 70], ranges: [600, 0, 500, 500] },
    lyra: { name: '莱拉', hp: 560, mp: 400, ad: 54, ap: 20, armor: 24, mr: 30, range: 550, as: 0.68, ms: 330, ranged: true,
      skills: ['星光弹', '月华护盾', '流光步', '星陨'], costs: [50, 70, 40, 110], cds: [5, 15, 12, 65], ranges: [800, 0, 400, 900] }
  };
  var HERO_IDS = ['pk_jianxian', 'vagner', 'lyra'];
  var SPELLS = ['s_flash', 's_heal'], SPELL_CDS = [120, 90];
  // numId is what "buy" sends; from = components used up (one level), sold back at 70%.
  var ITEMS = [
    { id: 'long_sword', numId: 1, name: '青锋长剑', cost: 350, category: 'basic', tags: ['ad'], stats: { ad: 10 } },
    { id: 'amp_tome', numId: 2, name: '增幅典籍', cost: 435, category: 'basic', tags: ['ap'], stats: { ap: 20 } },
    { id: 'ruby_crystal', numId: 3, name: '赤玉晶', cost: 400, category: 'basic', tags: ['hp'], stats: { hp: 150 } },
    { id: 'cloth_armor', numId: 4, name: '布甲', cost: 300, category: 'basic', tags: ['armor'], stats: { armor: 15 } },
    { id: 'dagger', numId: 5, name: '短匕', cost: 300, category: 'basic', tags: ['as'], stats: { as: 12 } },
    { id: 'boots', numId: 6, name: '草履', cost: 300, category: 'boots', tags: ['ms'], stats: { ms: 25 } },
    { id: 'health_potion', numId: 7, name: '回春丹', cost: 50, category: 'consumable', tags: ['hp'], stats: {},
      activeMeta: { name: '服用', cd: 10, desc: '立即回复 150 生命' } },
    { id: 'swift_boots', numId: 8, name: '疾风靴', cost: 900, category: 'boots', tags: ['ms', 'as'], from: ['boots'], stats: { ms: 45, as: 20 } },
    { id: 'frost_blade', numId: 9, name: '霜刃', cost: 2800, category: 'legendary', tags: ['ad', 'crit'], from: ['long_sword', 'dagger'], stats: { ad: 55, crit: 20 } },
    { id: 'jade_plate', numId: 10, name: '玄玉铠', cost: 2700, category: 'legendary', tags: ['hp', 'armor'], from: ['ruby_crystal', 'cloth_armor'], stats: { hp: 400, armor: 40 } },
    { id: 'star_staff', numId: 11, name: '星辰法杖', cost: 2600, category: 'legendary', tags: ['ap'], from: ['amp_tome'], stats: { ap: 80 } }
  ];
  var BUILDS = {
    pk_jianxian: ['long_sword', 'boots', 'dagger', 'frost_blade', 'swift_boots', 'jade_plate'],
    vagner: ['ruby_crystal', 'boots', 'cloth_armor', 'jade_plate', 'swift_boots', 'frost_blade'],
    lyra: ['amp_tome', 'boots', 'star_staff', 'swift_boots', 'ruby_crystal', 'jade_plate']
  };
  var byItem = {}, byNum = {};
  ITEMS.forEach(function (it) {
    it.desc = it.desc || it.name; it.sellPrice = Math.floor(it.cost * 0.7);
    byItem[it.id] = it; byNum[it.numId] = it;
  });

  var W = null;       // the running branch's world: units, clock, lists, hooks
  var branch = null;  // { frame(dt), action(cmd, x, y, slot) }

  // ---------- helpers ----------
  function dist(a, b) { return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y)); }
  function distXY(a, x, y) { return Math.sqrt((a.x - x) * (a.x - x) + (a.y - y) * (a.y - y)); }
  function clamp(v, lo, hi) { return v < lo ? lo : v > hi ? hi : v; }
  function r1(v) { return Math.round(v * 10) / 10; }
  var seed = 1;
  function random() { seed = (seed * 16807) % 2147483647; return (seed - 1) / 2147483646; }  // repeatable runs
  function radius(u) { return u.kind === 'nexus' ? 200 : u.kind === 'turret' ? 120 : u.kind === 'hero' ? 65 : 45; }
  function enemies(u, a) { return a.team !== u.team && a.team !== 'neutral' && a.alive; }
  function reach(u, x, y, range) {  // the point at most range away from u toward (x, y)
    var d = distXY(u, x, y);
    return d <= range || d === 0 ? { x: x, y: y } : { x: u.x + (x - u.x) * range / d, y: u.y + (y - u.y) * range / d };
  }
  function stepToward(u, x, y, dt) {
    var d = distXY(u, x, y), step = u.ms * dt * (u.flying ? 1.8 : 1);
    if (d < 1) return true;
    u.face = Math.atan2(y - u.y, x - u.x);
    if (step >= d) { u.x = x; u.y = y; } else { u.x += (x - u.x) * step / d; u.y += (y - u.y) * step / d; }
    u.x = clamp(u.x, W.lo, W.hi); u.y = clamp(u.y, W.lo, W.hi);
    u.state = 1;
    return step >= d;
  }
  function nearest(u, range, test) {
    var best = null, bd = range;
    W.units.forEach(function (a) {
      if (a === u || !test(a)) return;
      var d = dist(u, a) - radius(a);
      if (d < bd) { bd = d; best = a; }
    });
    return best;
  }
  function byId(id) { for (var i = 0; i < W.units.length; i++) if (W.units[i].id === id) return W.units[i]; return null; }
  function effect(x, y, r, team) { W.effects.push([r1(x), r1(y), r1(W.time), r, team]); }

  // ---------- units ----------
  function unit(kind, team, x, y, hp, o) {
    var u = { id: W.nextId++, kind: kind, team: team, x: x, y: y, hp: hp, max: hp, heroId: '', face: 0, state: 0,
      level: 1, alive: true, model: '', scale: 60, ad: 20, ap: 0, armor: 10, mr: 10, range: 150, as: 0.8, ms: 300,
      atkT: 0, order: null, height: 0 };
    for (var k in o) u[k] = o[k];
    W.units.push(u);
    return u;
  }
  function hero(heroId, team, x, y, bot) {
    var def = HEROES[heroId];
    var h = unit('hero', team, x, y, def.hp, { heroId: heroId, def: def, model: 'hero_' + heroId, scale: 100, bot: bot,
      mp: def.mp, maxMp: def.mp, xp: 0, levels: [0, 0, 0, 0], cd: [0, 0, 0, 0, 0, 0], k: 0, d: 0, a: 0, cs: 0, gold: 0,
      dmg: 0, items: [null, null, null, null, null, null], itemCd: [0, 0, 0, 0, 0, 0], respawn: 0, recall: 0, shield: 0,
      shieldT: 0, wardCd: 0, wards: 0, hitBy: {}, streak: 0, undo: [], home: { x: x, y: y } });
    stats(h);
    h.hp = h.max; h.mp = h.maxMp;
    return h;
  }
  // Base stats plus 8% per level plus the items in the bag.
  function stats(h) {
    var def = h.def, lv = h.level - 1, s = { ad: 0, ap: 0, hp: 0, armor: 0, mr: 0, as: 0, ms: 0, crit: 0 };
    h.items.forEach(function (id) { if (id) for (var k in byItem[id].stats) s[k] += byItem[id].stats[k]; });
    var hpRatio = h.max ? h.hp / h.max : 1;
    h.max = Math.round(def.hp * (1 + 0.12 * lv) + s.hp);
    h.hp = Math.min(h.max, h.alive ? h.max * hpRatio : h.hp);
    h.maxMp = Math.round(def.mp * (1 + 0.08 * lv));
    h.ad = Math.round(def.ad * (1 + 0.05 * lv) + s.ad); h.ap = def.ap + s.ap;
    h.armor = def.armor + 3 * lv + s.armor; h.mr = def.mr + s.mr;
    h.as = r1(def.as * (1 + (s.as + 2 * lv) / 100) * 100) / 100; h.ms = def.ms + s.ms; h.crit = s.crit;
    h.range = def.range;
  }
  function need(h) { return 180 + 100 * h.level; }
  function gainXp(h, xp) {
    if (h.level >= 18) return;
    h.xp += xp;
    while (h.level < 18 && h.xp >= need(h)) { h.xp -= need(h); h.level++; stats(h); if (h.bot) botLearn(h); }
  }
  function points(h) { return h.level - h.levels[0] - h.levels[1] - h.levels[2] - h.levels[3]; }
  function canLearn(h, s) {
    if (points(h) <= 0) return false;
    if (s === 3) return h.levels[3] < (h.level >= 16 ? 3 : h.level >= 11 ? 2 : h.level >= 6 ? 1 : 0);
    return h.levels[s] < Math.min(5, Math.ceil(h.level / 2));
  }
  function learn(h, s) { if (s >= 0 && s < 4 && canLearn(h, s)) h.levels[s]++; }
  function botLearn(h) {  // R first, then Q, W, E
    for (var i = 0, order = [3, 0, 1, 2]; i < 4 && points(h) > 0;) { if (canLearn(h, order[i])) learn(h, order[i]); else i++; }
  }

  // ---------- combat ----------
  function damage(src, dst, amount, magic) {
    if (!dst.alive || (W.shielded && W.shielded(dst))) return;
    var amt = amount * 100 / (100 + (magic ? dst.mr : dst.armor));
    if (dst.shield > 0) { var s = Math.min(dst.shield, amt); dst.shield -= s; amt -= s; }
    dst.hp -= amt;
    if (src && src.kind === 'hero') {
      src.dmg += amt;
      if (dst.kind === 'hero') dst.hitBy[src.id] = W.time;
    }
    if (dst.recall > 0 && amt > 0) dst.recall = 0;
    if (dst.hp <= 0) { dst.hp = 0; dst.alive = false; W.onKill(src, dst); }
  }
  function attack(u, t, dt) {  // walks into range, then hits every 1/as seconds
    if (dist(u, t) > u.range + radius(t) + radius(u) * 0.5) {
      if (u.order && u.order.type === 'hold') return;
      stepToward(u, t.x, t.y, dt);
      return;
    }
    u.face = Math.atan2(t.y - u.y, t.x - u.x);
    u.state = 2;
    if (u.atkT > 0) return;
    u.atkT = 1 / u.as;
    var crit = u.crit && random() * 100 < u.crit ? 1.75 : 1;
    if (u.range > 300) W.shots.push({ x: u.x, y: u.y, tx: t.x, ty: t.y, team: u.team, life: 0.25 });
    damage(u, t, u.ad * crit * (u.tier ? u.tier.dmg : 1), false);
  }
  // Q strike at a point, W shield, E dash, R burst at a point, D flash, F heal.
  function cast(h, slot, x, y) {
    if (!h.alive || slot < 0 || slot > 5 || h.cd[slot] > 0) return false;
    var def = h.def, rank = slot < 4 ? h.levels[slot] : 1, cost = slot < 4 ? (W.free ? 0 : def.costs[slot]) : 0;
    if (rank === 0 || h.mp < cost) return false;
    var p, power = h.tier ? h.tier.dmg : 1;
    h.mp -= cost;
    h.recall = 0;
    h.cd[slot] = (slot < 4 ? def.cds[slot] * (1 - 0.04 * (rank - 1)) : SPELL_CDS[slot - 4]) * W.cdScale;
    h.state = 3;
    if (slot === 0) {
      p = reach(h, x, y, def.ranges[0]);
      area(h, p.x, p.y, 260, (60 + 35 * rank + 0.7 * h.ad + 0.6 * h.ap) * power, 3);
    } else if (slot === 1) {
      h.shield = 60 + 40 * rank + 0.3 * h.ap; h.shieldT = 3;
      h.hp = Math.min(h.max, h.hp + 30 + 20 * rank); effect(h.x, h.y, 180, h.team);
    } else if (slot === 2 || slot === 4) {
      p = reach(h, x, y, slot === 2 ? def.ranges[2] : 420);
      h.x = clamp(p.x, W.lo, W.hi); h.y = clamp(p.y, W.lo, W.hi);
      if (slot === 2) area(h, h.x, h.y, 160, (40 + 30 * rank + 0.3 * h.ad) * power, 2); else effect(h.x, h.y, 120, h.team);
    } else if (slot === 3) {
      p = reach(h, x, y, def.ranges[3]);
      area(h, p.x, p.y, 400, (150 + 120 * rank + 0.8 * h.ad + 0.8 * h.ap) * power, 5);
    } else {
      h.hp = Math.min(h.max, h.hp + 90 + 15 * h.level); effect(h.x, h.y, 200, h.team);
    }
    return true;
  }
  function area(src, x, y, r, amount, most) {
    effect(x, y, r, src.team);
    W.units.filter(function (a) { return enemies(src, a) && a.kind !== 'ward' && distXY(a, x, y) <= r + radius(a); })
      .slice(0, most).forEach(function (a) { damage(src, a, a.kind === 'hero' || a.kind === 'monster' ? amount : amount * 0.6, true); });
  }

  // Cooldowns, regeneration, shield decay and the own orders of a hero; bots set orders in think().
  function tickHero(h, dt) {
    for (var i = 0; i < 6; i++) { h.cd[i] = Math.max(0, h.cd[i] - dt); h.itemCd[i] = Math.max(0, h.itemCd[i] - dt); }
    h.wardCd = Math.max(0, h.wardCd - dt);
    if (!h.alive) return;
    h.mp = Math.min(h.maxMp, h.mp + (3 + h.level * 0.3) * dt);
    h.hp = Math.min(h.max, h.hp + (2 + h.level * 0.3) * dt);
    if ((h.shieldT -= dt) <= 0) h.shield = 0;
    if (h.recall > 0 && (h.recall -= dt) <= 0) { h.recall = 0; h.x = h.home.x; h.y = h.home.y; h.order = null; }
    follow(h, dt);
  }
  function follow(u, dt) {
    var o = u.order, t;
    u.atkT = Math.max(0, u.atkT - dt);
    if (u.recall > 0) { u.state = 7; return; }
    if (u.state !== 3 || u.atkT <= 0) u.state = 0;
    if (o && o.type === 'attack') {
      t = byId(o.target);
      if (t && t.alive) { attack(u, t, dt); return; }
      u.order = o = null;
    }
    if (o && o.type === 'attackMove') {
      t = nearest(u, 700, function (a) { return enemies(u, a); });
      if (t) { attack(u, t, dt); return; }
    }
    if (o && (o.type === 'move' || o.type === 'attackMove')) {
      if (stepToward(u, o.x, o.y, dt)) u.order = null;
      return;
    }
    // Idle or holding: strike what comes into range without chasing it.
    t = nearest(u, u.range + 60, function (a) { return enemies(u, a) && (!W.shielded || !W.shielded(a)); });
    if (t && dist(u, t) <= u.range + radius(t) + radius(u)) attack(u, t, dt);
  }

  // The player's commands that both branches share; returns false for a command it does not know.
  function command(h, cmd, x, y, slot) {
    var t;
    // Any order that moves, fights or casts breaks a recall.
    if (/^(move|stick|right_click|attack_move|attack|tower|lasthit|stop|cast)$/.test(cmd)) h.recall = 0;
    if (cmd === 'move') h.order = { type: 'move', x: x, y: y };
    else if (cmd === 'stick') h.order = { type: 'move', x: h.x + x * 300, y: h.y + y * 300 };
    else if (cmd === 'right_click') {
      t = null;
      W.units.forEach(function (a) { if (enemies(h, a) && distXY(a, x, y) < radius(a) + 120 && (!t || distXY(a, x, y) < distXY(t, x, y))) t = a; });
      h.order = t ? { type: 'attack', target: t.id } : { type: 'move', x: x, y: y };
    } else if (cmd === 'attack_move') h.order = { type: 'attackMove', x: x, y: y };
    else if (cmd === 'attack' || cmd === 'tower' || cmd === 'lasthit') {
      t = nearest(h, 1600, function (a) {
        return enemies(h, a) && (cmd !== 'tower' || a.kind === 'turret' || a.kind === 'nexus') && (cmd !== 'lasthit' || a.kind === 'minion');
      });
      if (t) h.order = { type: 'attack', target: t.id };
    } else if (cmd === 'stop') h.order = null;
    else if (cmd === 'hold') h.order = { type: 'hold' };
    else if (cmd === 'cast') cast(h, slot, x, y);
    else if (cmd === 'learn') learn(h, slot);
    else if (cmd === 'item') useItem(h, slot);
    else if (cmd === 'recall') { if (h.alive && h.recall <= 0) { h.recall = W.recallTime; h.order = null; } }
    else return false;
    return true;
  }
  function useItem(h, slot) {
    var id = h.items[slot];
    if (!h.alive || !id || !byItem[id].activeMeta || h.itemCd[slot] > 0) return;
    h.hp = Math.min(h.max, h.hp + 150);
    effect(h.x, h.y, 120, h.team);
    h.items[slot] = null;
  }

  // ---------- frame parts ----------
  function unitRow(u) {
    var row = [u.id, u.kind, u.team, r1(u.x), r1(u.y), Math.round(u.hp), u.max, u.heroId, r1(u.face), u.state, u.level,
      true, u.height || (u.flying ? 300 : 0), 0, 0, u.model, u.scale, Math.min(u.state, 3), r1((W.time * 1.5) % 1), u.alive];
    if (u.title) row.push(u.title);
    return row;
  }
  function shotRows() {
    return W.shots.map(function (s) {
      var k = 1 - s.life / 0.25;
      return [r1(s.x + (s.tx - s.x) * k), r1(s.y + (s.ty - s.y) * k), r1(Math.atan2(s.ty - s.y, s.tx - s.x)), 60, s.team];
    });
  }
  function ageLists(dt) {
    W.shots = W.shots.filter(function (s) { return (s.life -= dt) > 0; });
    W.effects = W.effects.filter(function (e) { return W.time - e[2] < 0.5; });
  }
  function ownHero(h, extra) {
    var me = {
      heroId: h.heroId, hp: Math.round(h.hp), max: h.max, shield: Math.round(h.shield), mp: Math.round(h.mp), maxMp: h.maxMp,
      k: h.k, d: h.d, a: h.a, cs: h.cs, gold: Math.floor(h.gold), level: h.level, xp: h.level >= 18 ? 1 : r1(h.xp / need(h) * 100) / 100,
      points: points(h), levels: h.levels.slice(), canLearn: [0, 1, 2, 3].map(function (s) { return canLearn(h, s); }),
      cd: h.cd.map(r1), skills: h.def.skills.concat(['闪现', '治疗']), spells: SPELLS, skillCosts: h.def.costs, ranges: h.def.ranges,
      itemIds: h.items.slice(), itemCd: h.itemCd.map(r1), potionSlot: h.items.indexOf('health_potion'),
      activeSlots: [], respawn: r1(h.respawn), recall: r1(h.recall), recallMax: W.recallTime,
      atkRange: h.range, ad: h.ad, ap: h.ap, armor: h.armor, mr: h.mr, as: h.as, ms: h.ms, crit: h.crit, cdr: W.cdScale < 1 ? 80 : 0,
      ranged: !!h.def.ranged
    };
    for (var k in extra) me[k] = extra[k];
    return me;
  }

  // ================= local match =================
  var MODES = {
    classic_5v5: { size: 5 }, classic_3v3: { size: 3 }, classic_1v1: { size: 1 },
    aram: { size: 5, gold: 1400, level: 3 }, urf: { size: 5, gold: 1000, cdScale: 0.2, free: true },
    training: { size: 1, foes: 0, gold: 3000 }
  };
  var TIERS = {
    novice: { label: '入门', dmg: 0.55, flee: 0.45, skill: 0.1 }, normal: { label: '普通', dmg: 0.8, flee: 0.35, skill: 0.3 },
    hard: { label: '困难', dmg: 1, flee: 0.3, skill: 0.5 }, nightmare: { label: '噩梦', dmg: 1.25, flee: 0.25, skill: 0.7 },
    doom: { label: '末日', dmg: 1.5, flee: 0.15, skill: 0.9 }
  };
  var BASE = { blue: { x: 700, y: 700 }, red: { x: MAP - 700, y: MAP - 700 } };
  function lane(team, t, side) {  // t: 0 = own fountain .. 1 = enemy fountain; side: offset across the lane
    var k = team === 'blue' ? t : 1 - t, p = 700 + (MAP - 1400) * k;
    return { x: p + side * 0.707, y: p - side * 0.707 };
  }

  function localMatch(c) {
    seed = 1;
    var mode = MODES[c.modeId] || MODES.classic_5v5, tier = TIERS[c.aiTier] || TIERS.normal;
    var modeId = MODES[c.modeId] ? c.modeId : 'classic_5v5', aiTier = TIERS[c.aiTier] ? c.aiTier : 'normal';
    W = { time: 0, nextId: 1, units: [], shots: [], effects: [], killFeed: [], pings: [], kills: { blue: 0, red: 0 },
      towers: { blue: 0, red: 0 }, lo: 0, hi: MAP, cdScale: mode.cdScale || 1, free: !!mode.free, recallTime: 8,
      ended: false, winner: '', wave: 5, firstBlood: true };
    var first = HEROES[c.hero] ? c.hero : 'pk_jianxian', order = HERO_IDS.indexOf(first);
    var me = hero(first, 'blue', 900, 900, false);
    var foes = mode.foes === undefined ? mode.size : mode.foes;
    function spawnSide(team, n, skip) {
      for (var i = skip; i < n; i++) {
        var p = lane(team, 0.02, (i - 2) * 120), b = hero(HERO_IDS[(order + i + (team === 'red' ? 1 : 0)) % 3], team, p.x, p.y, true);
        b.tier = team === 'red' ? tier : TIERS.normal; b.side = (i - 2) * 220; b.think = 0;
      }
    }
    spawnSide('blue', mode.size, 1);
    spawnSide('red', foes, 0);
    W.units.forEach(function (h) {
      if (h.kind !== 'hero') return;
      h.gold = mode.gold || 500;
      if (mode.level) gainXp(h, [0, 0, 280, 660][mode.level]);
      if (h.bot) botLearn(h);
      h.home = { x: BASE[h.team].x + 200, y: BASE[h.team].y + 200 };
      if (h.team === 'red') h.home = { x: BASE.red.x - 200, y: BASE.red.y - 200 };
    });
    ['blue', 'red'].forEach(function (team) {
      [0.38, 0.22].forEach(function (t) {
        var p = lane(team, t, 0);
        unit('turret', team, p.x, p.y, 1500, { ad: 170, armor: 20, mr: 20, range: 750, as: 0.8, model: 'tower_celestial_' + team, scale: 150 });
      });
      var n = lane(team, 0.08, 0);
      unit('nexus', team, n.x, n.y, 2000, { ad: 0, armor: 20, mr: 20, range: 0, model: 'nexus_citadel_' + team, scale: 180 });
    });
    W.player = me;
    W.modeId = modeId; W.tierLabel = tier.label; W.aiTier = aiTier;
    W.onKill = matchKill;
    // A nexus takes no damage while a tower of its side stands.
    W.shielded = function (u) {
      return u.kind === 'nexus' && W.units.some(function (a) { return a.kind === 'turret' && a.team === u.team && a.alive; });
    };
    return { frame: matchFrame, action: matchAction };
  }

  function matchAction(cmd, x, y, slot) {
    var h = W.player;
    if (W.ended) return;
    if (command(h, cmd, x, y, slot)) return;
    if (cmd === 'buy') buy(h, byNum[slot]);
    else if (cmd === 'sell') sell(h, slot);
    else if (cmd === 'undo') {
      var u = h.undo[h.undo.length - 1];  // gives back what the last buy or sell changed
      if (u && inShop(h) && h.gold + u.gold >= 0) { h.undo.pop(); h.items = u.items; h.gold += u.gold; stats(h); }
    }
    else if (cmd === 'ward') {
      if (!h.alive || h.wardCd > 0) return;
      var p = reach(h, x, y, 600), old = W.units.filter(function (a) { return a.kind === 'ward' && a.owner === h.id && a.alive; });
      if (old.length >= 3) { old[0].alive = false; }
      unit('ward', h.team, p.x, p.y, 3, { owner: h.id, expire: W.time + 90, range: 0, armor: 0, model: '', scale: 30 });
      h.wardCd = 30;
      h.wards++;
    } else if (cmd === 'ping') W.pings.push({ x: r1(x), y: r1(y), time: r1(W.time), type: slot });
    else if (cmd === 'surrender') end(h.team === 'blue' ? 'red' : 'blue');
  }

  function inShop(h) { return !h.alive || distXY(h, BASE[h.team].x, BASE[h.team].y) < 1300; }
  // The price after the components in the bag, and the bag with those components taken out.
  function price(h, it) {
    var bag = h.items.slice(), cost = it.cost;
    (it.from || []).forEach(function (cid) { var i = bag.indexOf(cid); if (i >= 0) { bag[i] = null; cost -= byItem[cid].cost; } });
    return { cost: Math.max(0, cost), bag: bag };
  }
  function buy(h, it) {
    if (!it || !inShop(h)) return false;
    var p = price(h, it), slot = p.bag.indexOf(null);
    if (h.gold < p.cost || slot < 0) return false;
    h.undo.push({ items: h.items.slice(), gold: p.cost });
    p.bag[slot] = it.id; h.items = p.bag; h.gold -= p.cost;
    stats(h);
    return true;
  }
  function sell(h, slot) {
    var id = h.items[slot];
    if (!id || !inShop(h)) return;
    h.undo.push({ items: h.items.slice(), gold: -byItem[id].sellPrice });
    h.items[slot] = null; h.gold += byItem[id].sellPrice;
    stats(h);
  }

  function end(winner) { if (!W.ended) { W.ended = true; W.winner = winner; } }

  function matchKill(src, dst) {
    var other = dst.team === 'blue' ? 'red' : 'blue';
    if (dst.kind === 'minion') {
      if (src && src.kind === 'hero') { src.cs++; src.gold += 21; }
      W.units.forEach(function (a) { if (a.kind === 'hero' && a.alive && a.team === other && dist(a, dst) < 1400) gainXp(a, 45); });
    } else if (dst.kind === 'turret' || dst.kind === 'nexus') {
      W.towers[other]++;
      W.units.forEach(function (a) { if (a.kind === 'hero' && a.team === other) { a.gold += 150; gainXp(a, 100); } });
      feed({ kind: 'tower', killerTeam: other, killerHeroId: src && src.heroId || '', killerName: src && src.heroId ? HEROES[src.heroId].name : '小兵',
        victimHeroId: '', victimName: dst.kind === 'nexus' ? '仙府核心' : '防御塔' });
      if (dst.kind === 'nexus') end(other);
    } else if (dst.kind === 'hero') {
      var killer = src && src.kind === 'hero' ? src : null;
      Object.keys(dst.hitBy).forEach(function (id) {
        var a = byId(+id);
        if (W.time - dst.hitBy[id] > 10 || !a) return;
        if (!killer) killer = a;
        else if (a !== killer) { a.a++; a.gold += 150; gainXp(a, 80); }
      });
      dst.d++; dst.respawn = Math.min(40, 5 + dst.level * 1.5) * (W.modeId === 'aram' ? 0.6 : 1); dst.order = null; dst.recall = 0;
      dst.hitBy = {}; dst.state = 0;
      W.kills[other]++;
      var fb = W.firstBlood, shut = dst.streak >= 3;
      W.firstBlood = false;
      if (killer) {
        killer.multi = W.time - (killer.lastKill || -99) < 10 ? killer.multi + 1 : 1; killer.lastKill = W.time;
        killer.k++; killer.streak++; killer.gold += 300 + (fb ? 100 : 0) + (shut ? 150 : 0); gainXp(killer, 150 + 30 * dst.level);
      }
      dst.streak = 0;
      feed({ kind: 'kill', killerTeam: other, killerHeroId: killer ? killer.heroId : '', killerName: killer ? HEROES[killer.heroId].name : '防御塔',
        victimHeroId: dst.heroId, victimName: HEROES[dst.heroId].name, firstBlood: fb, shutdown: shut, multiKill: killer ? Math.min(5, killer.multi) : 0 });
    }
  }
  function feed(e) {
    e.time = r1(W.time);
    W.killFeed.push(e);
    if (W.killFeed.length > 6) W.killFeed.shift();
  }

  function spawnWave() {
    ['blue', 'red'].forEach(function (team) {
      for (var i = 0; i < 4; i++) {
        var p = lane(team, 0.06, (i - 1.5) * 90), ranged = i === 3;
        unit('minion', team, p.x, p.y, ranged ? 300 : 450, { ad: ranged ? 22 : 14, range: ranged ? 500 : 110, as: 0.8, ms: 320,
          model: 'minion_' + team, scale: 55, side: (i - 1.5) * 90 });
      }
    });
  }
  // The first standing enemy structure along the lane.
  function frontStructure(team) {
    var list = W.units.filter(function (a) { return (a.kind === 'turret' || a.kind === 'nexus') && a.team !== team && a.alive; });
    list.sort(function (a, b) { return distXY(b, BASE[b.team].x, BASE[b.team].y) - distXY(a, BASE[a.team].x, BASE[a.team].y); });
    return list[0];
  }
  function minionTick(m, dt) {
    m.atkT = Math.max(0, m.atkT - dt);
    m.state = 0;
    var t = nearest(m, 700, function (a) { return enemies(m, a) && a.kind !== 'ward' && !W.shielded(a); });
    if (t) { attack(m, t, dt); return; }
    var s = frontStructure(m.team);
    if (s) stepToward(m, s.x + m.side * 0.7, s.y - m.side * 0.7, dt);
  }
  function towerTick(u, dt) {
    u.atkT = Math.max(0, u.atkT - dt);
    if (u.kind !== 'turret' || u.atkT > 0) return;
    var t = nearest(u, u.range, function (a) { return enemies(u, a) && a.kind === 'minion'; }) ||
      nearest(u, u.range, function (a) { return enemies(u, a) && a.kind === 'hero'; });
    if (!t) return;
    u.atkT = 1 / u.as;
    W.shots.push({ x: u.x, y: u.y, tx: t.x, ty: t.y, team: u.team, life: 0.25 });
    damage(u, t, t.kind === 'minion' ? t.max * 0.45 * 1.1 : u.ad + 10 * W.time / 60, false);
  }
  // Bots decide four times a second: flee home when hurt, fight what is near, else push the lane.
  function think(b) {
    var home = b.home, tier = b.tier;
    if (b.hp < b.max * tier.flee) b.fleeing = true;
    if (b.fleeing) {
      b.order = { type: 'move', x: home.x, y: home.y };
      if (distXY(b, home.x, home.y) < 300) {
        (BUILDS[b.heroId] || []).some(function (id) { return b.items.indexOf(id) < 0 && buy(b, byItem[id]); });
        if (b.hp > b.max * 0.9) b.fleeing = false;
      }
      return;
    }
    var s = frontStructure(b.team);
    var guarded = function (a) {  // an enemy under its tower is left alone unless our minions tank it
      var tw = nearest(a, 750, function (x) { return x.kind === 'turret' && x.team === a.team && x.alive; });
      return tw && !nearest(tw, 750, function (x) { return x.kind === 'minion' && x.team === b.team; });
    };
    var near = s && W.units.some(function (a) { return a.kind === 'minion' && a.team === b.team && dist(a, s) < 900; });
    var t = nearest(b, 900, function (a) { return enemies(b, a) && (a.kind === 'hero' || a.kind === 'minion') && !guarded(a); });
    if (!t && s && !W.shielded(s) && (near || s.kind === 'nexus') && dist(b, s) < 1000) t = s;
    if (t) {
      b.order = { type: 'attack', target: t.id };
      if (random() < tier.skill) {
        var slot = t.kind === 'hero' && t.hp < t.max * 0.6 ? 3 : b.hp < b.max * 0.6 ? 1 : random() < 0.7 ? 0 : 2;
        if (dist(b, t) < Math.max(300, b.def.ranges[slot] || 0)) cast(b, slot, t.x, t.y);
      }
      return;
    }
    if (!s) return;
    var d = dist(b, s), stop = near ? 600 : 1000;
    if (d > stop) { var k = (d - stop) / d; b.order = { type: 'move', x: b.x + (s.x - b.x) * k + b.side * 0.7, y: b.y + (s.y - b.y) * k - b.side * 0.7 }; }
    else b.order = null;
  }

  function matchStep(dt) {
    if (!W.ended) {
      W.time += dt;
      if (W.time >= W.wave) { spawnWave(); W.wave += 30; }
      var me = W.player, passive = W.modeId === 'urf' || W.modeId === 'aram' ? 4 : 2;
      if (!inShop(me)) me.undo = [];
      W.units.forEach(function (u) {
        if (u.kind === 'hero') {
          if (!u.alive) {
            tickHero(u, dt);
            if ((u.respawn -= dt) <= 0) { u.respawn = 0; u.alive = true; u.hp = u.max; u.mp = u.maxMp; u.x = u.home.x; u.y = u.home.y; u.fleeing = false; }
            return;
          }
          u.gold += passive * dt;
          if (u.bot && (u.think -= dt) <= 0) { u.think = 0.25; think(u); }
          tickHero(u, dt);
          // Fountains heal their side and burn the other.
          ['blue', 'red'].forEach(function (team) {
            if (distXY(u, BASE[team].x, BASE[team].y) > 1100) return;
            if (team === u.team) { u.hp = Math.min(u.max, u.hp + u.max * 0.15 * dt); u.mp = Math.min(u.maxMp, u.mp + u.maxMp * 0.15 * dt); }
            else damage(null, u, 800 * dt, true);
          });
        } else if (u.kind === 'minion' && u.alive) minionTick(u, dt);
        else if (u.alive && (u.kind === 'turret' || u.kind === 'nexus')) towerTick(u, dt);
        else if (u.kind === 'ward' && W.time > u.expire) u.alive = false;
      });
      W.units = W.units.filter(function (u) { return u.alive || u.kind === 'hero'; });
      W.pings = W.pings.filter(function (p) { return W.time - p.time < 6; });
      ageLists(dt);
    }
  }
  function matchFrame(dt) {
    matchStep(dt);
    return JSON.stringify(matchView());
  }

  function matchView() {
    var me = W.player, heroes = W.units.filter(function (u) { return u.kind === 'hero'; });
    var shop = BUILDS[me.heroId].filter(function (id) { return me.items.indexOf(id) < 0; }).slice(0, 4).map(function (id) {
      var it = byItem[id], p = price(me, it);
      return { itemId: id, id: it.numId, name: it.name, cost: p.cost, canBuy: inShop(me) && me.gold >= p.cost && p.bag.indexOf(null) >= 0 };
    });
    return {
      id: me.id, team: me.team, time: r1(W.time), socketEpoch: 0, closeSocketEpoch: 0, status: null, roster: heroes.length,
      units: W.units.map(unitRow), shots: shotRows(), effects: W.effects,
      hero: ownHero(me, { wardCd: r1(me.wardCd), trinketId: 'ward_totem', wards: me.wards, inShopZone: inShop(me), undo: me.undo.length,
        shopItems: shop, shop: shop[0] || null }),
      allies: heroes.filter(function (h) { return h.team === me.team && h !== me; }).map(function (h) {
        return { heroId: h.heroId, alive: h.alive, ultReady: h.levels[3] > 0 && h.cd[3] <= 0, respawn: r1(h.respawn), hp: Math.round(h.hp),
          maxHp: h.max, mp: Math.round(h.mp), maxMp: h.maxMp, level: h.level, x: r1(h.x), y: r1(h.y) };
      }),
      scoreboard: heroes.map(function (h) {
        return { id: h.id, team: h.team, self: h === me, alive: h.alive, heroId: h.heroId, hero: HEROES[h.heroId].name,
          name: h === me ? W.playerName || '我' : 'AI·' + (h.team === 'red' ? W.tierLabel : '普通'), level: h.level, k: h.k, d: h.d, a: h.a, cs: h.cs,
          gold: Math.floor(h.gold), dmg: Math.round(h.dmg), respawn: r1(h.respawn), items: h.items.slice(), spells: SPELLS,
          hp: Math.round(h.hp), maxHp: h.max, mp: Math.round(h.mp), maxMp: h.maxMp };
      }),
      killFeed: W.killFeed, pings: W.pings, blueKills: W.kills.blue, redKills: W.kills.red,
      blueTowers: W.towers.blue, redTowers: W.towers.red, blueDragons: 0, redDragons: 0,
      ended: W.ended, winner: W.winner
    };
  }

  // ================= online: the link to the game server =================
  // Online the match still runs in this script. The link (config.wsUrl) carries small JSON messages:
  // hello identifies the seat or the spectator (matchId and token, checked by the server); ping and
  // pong give the round trip shown as rtt; the playing client streams a compact state twice a second
  // (spectators draw it, a client that rejoins restores it); and the match ends through the link: a
  // surrender is answered by the server, a destroyed nexus is reported to it. Battle frames send
  // binary `outgoing` (UTF-8 bytes), the world adventure text `adventure.packets`; the server answers
  // in text. A dropped link is opened again two seconds later with the next socketEpoch.
  var L = null;
  function openLink(c, text, onMessage, hello) {
    L = { token: c.token || '', text: text, epoch: 1, closeEpoch: 0, ready: false, out: [], packets: [], rtt: 0, pingT: 0,
      stateT: 0, retryT: 0, status: null, refresh: false, result: null, team: 'blue', onMessage: onMessage, hello: hello };
  }
  function send(msg) {
    var text = JSON.stringify(msg);
    if (L.text) { L.packets.push(text); return; }
    var utf8 = unescape(encodeURIComponent(text)), bytes = [];
    for (var i = 0; i < utf8.length; i++) bytes.push(utf8.charCodeAt(i));
    L.out.push(bytes);
  }
  function linkEvent(type, payload) {
    if (!L) return;
    if (type === 'open') send(L.hello());
    else if (type === 'close') { L.ready = false; if (!L.closeEpoch && !L.status && !L.refresh) L.retryT = 2; }
    else {
      var m;
      try { m = JSON.parse(payload); } catch (e) { return; }
      if (m.t === 'welcome') L.ready = true;
      if (m.t === 'pong') L.rtt = Math.max(1, Math.round(Date.now() - m.at));
      else if (m.t === 'error') { if (m.code === 11003) L.refresh = true; else L.status = m.code === 11013 ? 'kicked' : 'failed'; }
      else L.onMessage(m);
    }
  }
  // Pings once a second; after a drop, the next epoch opens a new link.
  function linkTick(dt) {
    if (L.ready && (L.pingT -= dt) <= 0) { L.pingT = 1; send({ t: 'ping', at: Date.now() }); }
    if (L.retryT > 0 && (L.retryT -= dt) <= 0) L.epoch++;
  }
  function linkFields(v) {
    v.socketEpoch = L.epoch; v.closeSocketEpoch = L.closeEpoch; v.rtt = L.rtt; v.status = L.status;
    if (L.out.length) v.outgoing = L.out;
    L.out = [];
    if (L.refresh) v.needTokenRefresh = true;
    if (!L.ready && !L.closeEpoch) v.connection = 'reconnecting';
    return v;
  }
  function other(team) { return team === 'blue' ? 'red' : 'blue'; }

  // A seat of an online match: the own side is blue in this script; the server's team may differ.
  // The hero is the one the server holds for the seat (the welcome's heroId), else the config's.
  function onlineMatch(c) {
    var modeId = String(c.modeId || '').replace(/^ranked_/, 'classic_');
    function mine() { var h = W.player; return { heroId: h.heroId, k: h.k, d: h.d, a: h.a }; }
    openLink(c, false, function (m) {
      if (m.t === 'welcome') {
        L.team = m.team === 'red' ? 'red' : 'blue';
        if (!W) {
          localMatch({ hero: m.heroId || c.hero, modeId: modeId, aiTier: m.aiTier });
          W.playerName = m.name;
          if (m.state) restore(m.state);
        }
        W.reported = false;  // an unanswered nexus report goes out again
      } else if (m.t === 'result') {
        L.result = m; L.closeEpoch = L.epoch;
        W.ended = true; W.winner = m.winner === L.team ? 'blue' : 'red';
      }
    }, function () { return { t: 'hello', matchId: c.matchId, token: L.token }; });
    return {
      frame: function (dt) {
        linkTick(dt);
        if (!W) return JSON.stringify(linkFields({ id: 0, team: 'blue', time: 0, units: [], shots: [], effects: [] }));
        matchStep(dt);
        if (W.ended && !L.result && !W.reported && L.ready) {
          W.reported = true;
          send({ t: 'state', s: snapshot() });  // spectators see the fallen nexus too
          send({ t: 'end', winner: W.winner === 'blue' ? L.team : other(L.team), me: mine() });
        }
        if (L.ready && !W.ended && (L.stateT -= dt) <= 0) { L.stateT = 0.5; send({ t: 'state', s: snapshot() }); }
        var v = matchView();
        v.ended = !!L.result; v.winner = L.result ? W.winner : '';  // the end waits for the server's answer
        return JSON.stringify(linkFields(v));
      },
      action: function (cmd, x, y, slot) {
        if (!W || L.result) return;
        if (cmd === 'surrender') send({ t: 'surrender', me: mine() });
        else matchAction(cmd, x, y, slot);
      }
    };
  }
  // The compact state streamed to the server: what spectators draw and what a rejoining client restores.
  function snapshot() {
    var v = matchView();
    v.scoreboard.forEach(function (b) { var h = byId(b.id); b.self = false; b.levels = h.levels; b.xp = Math.round(h.xp); });
    return { time: v.time, wave: W.wave, units: v.units, scoreboard: v.scoreboard, killFeed: v.killFeed, pings: v.pings,
      blueKills: v.blueKills, redKills: v.redKills, blueTowers: v.blueTowers, redTowers: v.redTowers };
  }
  // Clock, score, heroes and the structures still standing come back; minions come with the next wave.
  function restore(s) {
    var rows = {};
    s.units.forEach(function (r) { rows[r[0]] = r; });
    W.time = s.time; W.wave = s.wave; W.killFeed = s.killFeed || [];
    W.kills = { blue: s.blueKills, red: s.redKills }; W.towers = { blue: s.blueTowers, red: s.redTowers };
    W.firstBlood = s.blueKills + s.redKills === 0;
    s.scoreboard.forEach(function (b) {
      var h = byId(b.id), r = rows[b.id];
      if (!h || !r || h.heroId !== b.heroId) return;
      h.level = b.level; h.xp = b.xp; h.levels = b.levels; h.items = b.items; h.gold = b.gold;
      h.k = b.k; h.d = b.d; h.a = b.a; h.cs = b.cs; h.dmg = b.dmg;
      stats(h);
      h.x = r[3]; h.y = r[4]; h.hp = b.hp; h.mp = b.mp; h.alive = b.alive; h.respawn = b.respawn;
    });
    W.units.forEach(function (u) {
      if (u.kind === 'turret' || u.kind === 'nexus') { if (rows[u.id]) u.hp = rows[u.id][5]; else u.alive = false; }
    });
    W.units = W.units.filter(function (u) { return u.alive || u.kind === 'hero'; });
  }

  // A spectator has no hero: it draws the state the match's player streams, until the result.
  function spectateMatch(c) {
    var S = null, age = 0;
    openLink(c, false, function (m) {
      var s = m.t === 'state' ? m.s : m.t === 'welcome' ? m.state : null;
      if (s) { S = s; age = 0; }
      if (m.t === 'result') { L.result = m; L.closeEpoch = L.epoch; }
    }, function () { return { t: 'hello', matchId: c.matchId, token: L.token, spectate: true }; });
    return {
      frame: function (dt) {
        linkTick(dt);
        age += dt;
        var v = { id: -1, team: 'blue', spectate: true, time: 0, units: [], shots: [], effects: [] };
        if (S) { for (var k in S) v[k] = S[k]; v.time = r1(S.time + Math.min(age, 1)); }
        v.ended = !!L.result; v.winner = L.result ? L.result.winner : '';
        return JSON.stringify(linkFields(v));
      },
      action: function () {}
    };
  }

  // ================= adventure =================
  // A sheet of cells (680x316 design units) or a region scene where the hero fights a few foes.
  // Progress (floors cleared, regions opened, quest, gold, bag) is the save string, read back from
  // config.save offline. Online it lives on the game server instead: <mode>/progress is read at the
  // start and written whenever it changes (adventure.request, one at a time, re-sent until answered),
  // and 九州世界 keeps a text link to /ws/world that names the channel and the players nearby.
  var HALF = 3000;
  var STAGES = ['stage_arena_jade', 'stage_arena_flame', 'stage_arena_celestial'];
  var WORLD = [
    { region: 'world_taoyuan', name: '桃源', npc: '桃源村长', foe: '山魈' },
    { region: 'world_yujing', name: '玉京', npc: '玉京守将', foe: '石傀' },
    { region: 'world_yaoyu', name: '妖域', npc: '巡山道人', foe: '妖狼' },
    { region: 'world_yunhai', name: '云海', npc: '云海仙使', foe: '风妖' }
  ];
  var SHOP = ['health_potion', 'long_sword', 'ruby_crystal', 'cloth_armor', 'boots'];
  var A = null;

  function adventure(c) {
    var save = { floors: 0, gold: 0, regions: 1, quest: 0, items: [] };
    try { var old = c.save ? JSON.parse(c.save) : {}; for (var k in save) if (old[k] !== undefined) save[k] = old[k]; } catch (e) {}
    W = { time: 0, nextId: 1, units: [], shots: [], effects: [], lo: -HALF + 100, hi: HALF - 100, cdScale: 1, free: false,
      recallTime: 3, onKill: adventureKill };
    var h = hero(HEROES[c.hero] ? c.hero : 'pk_jianxian', 'blue', 0, -800, false);
    fromSave(h, save);
    A = { mode: c.adventure === 'world' ? 'world' : 'stage', name: c.name || '', save: save, hero: h, sheet: null, cells: [],
      floor: 0, selected: Math.min(9, save.floors + 1), region: STAGES[0], place: 0, kills: 0, message: '', messageT: 0,
      flying: false, dodge: 0, exit: false, loading: !!c.online, remote: null, channel: '', others: [], posT: 0 };
    W.player = h;
    if (c.online) A.remote = { id: 1, sent: { id: 1, path: A.mode + '/progress', body: null }, last: '', wait: 0 };
    if (c.online && c.wsUrl) openLink(c, true, function (m) {
      if (m.channel) A.channel = m.channel;
      if (m.t === 'players') A.others = m.list;
    }, function () { return { t: 'hello', token: L.token }; });
    if (A.mode === 'stage') A.sheet = 'list'; else enterRegion(Math.min(save.regions, WORLD.length) - 1);
    return { frame: adventureFrame, action: adventureAction };
  }

  function fromSave(h, save) {
    h.items = [0, 1, 2, 3, 4, 5].map(function (i) { return save.items[i] || null; });
    while (h.level < Math.min(18, save.floors + save.regions)) gainXp(h, need(h) - h.xp);
    botLearn(h);
    stats(h);
    h.gold = save.gold; h.hp = h.max; h.mp = h.maxMp;
  }
  // The server's answer to <mode>/progress: the first one brings the progress; a refused save
  // (or a lost answer) reads the server's copy again.
  function progressReply(id, data) {
    var r = A.remote, reply = null;
    if (!r || !r.sent || r.sent.id !== id) return;
    r.sent = null;
    try { reply = JSON.parse(data); } catch (e) {}
    if (!reply || !reply.ok || !reply.progress) { A.loading = true; r.wait = 2; return; }
    if (!A.loading) return;
    for (var k in A.save) if (reply.progress[k] !== undefined) A.save[k] = reply.progress[k];
    fromSave(A.hero, A.save);
    A.loading = false; r.last = JSON.stringify(A.save);
    A.selected = Math.min(9, A.save.floors + 1);
    if (A.mode === 'world' && A.save.regions > 1) enterRegion(Math.min(A.save.regions, WORLD.length) - 1);
    say('进度已同步');
  }
  // Online: the request of this frame, a read while loading or a write when the progress changed.
  function progressRequest(dt) {
    var r = A.remote, text = JSON.stringify(A.save);
    if (!r.sent && (r.wait -= dt) <= 0 && (A.loading || text !== r.last)) {
      r.sent = { id: ++r.id, path: A.mode + '/progress', body: A.loading ? null : JSON.parse(text) };
      if (!A.loading) r.last = text;
    }
    return r.sent;
  }
  function say(text) { A.message = text; A.messageT = 3; }
  function keep() {  // the progress string the host saves when it changes
    var s = A.save, h = A.hero;
    s.gold = Math.floor(h.gold); s.items = h.items.filter(function (id) { return id; });
  }
  function clearField() { W.units = W.units.filter(function (u) { return u === A.hero; }); W.shots = []; W.effects = []; }
  function foe(name, x, y, level) {
    return unit('monster', 'red', x, y, 200 + 90 * level, { ad: 10 + 5 * level, armor: 10 + 2 * level, range: 150, as: 0.8, ms: 270,
      model: 'monster_yao', scale: 70, title: name, level: level, home: { x: x, y: y } });
  }
  function revive(h, x, y) {
    h.alive = true; h.hp = h.max; h.mp = h.maxMp; h.x = x; h.y = y; h.home = { x: x, y: y }; h.order = null; h.respawn = 0;
    h.cd = [0, 0, 0, 0, 0, 0]; h.recall = 0;
  }

  function startFloor(n) {
    clearField();
    A.floor = n; A.sheet = null; A.kills = 0;
    A.region = STAGES[Math.floor((n - 1) / 3)];
    revive(A.hero, 0, -800);
    for (var i = 0; i < 1 + n; i++) foe(n % 3 === 0 && i === 0 ? '劫雷妖将' : '心魔', (i - n / 2) * 260, 600 + (i % 2) * 200, n);
    if (n % 3 === 0) { var boss = W.units[1]; boss.max = boss.hp = boss.max * 2.5; boss.scale = 100; }
    say('第 ' + n + ' 层 · 渡劫开始');
  }
  function enterRegion(i) {
    var place = WORLD[i];
    clearField();
    A.place = i; A.region = place.region; A.sheet = null; A.kills = 0;
    revive(A.hero, 0, -1200);
    unit('npc', 'neutral', -500, -600, 1, { title: place.npc, range: 0, role: 'npc' });
    if (i + 1 < WORLD.length) unit('npc', 'neutral', 0, 2200, 1, { title: '传送阵 · ' + WORLD[i + 1].name, range: 0, role: 'portal' });
    for (var k = 0; k < 4; k++) foe(place.foe, -1200 + k * 800, 900 + (k % 2) * 500, i + 1);
    say('抵达' + place.name);
  }
  function questText() {
    var q = A.save.quest, place = WORLD[A.place];
    if (A.place + 1 < A.save.regions) return '已开通下一处 · 经传送阵前往';
    if (q === 0) return '与' + place.npc + '交谈（V）';
    if (q < 4) return '击败' + place.foe + ' ' + (q - 1) + '/3';
    return A.place + 1 < WORLD.length ? '前往传送阵（V）' : '九州已定 · 自在游历';
  }

  function adventureKill(src, dst) {
    var h = A.hero;
    if (dst === h) {
      if (A.mode === 'stage') { A.sheet = 'result'; A.won = false; say('渡劫失败'); }
      else { h.respawn = 5; say('重伤 · 5 秒后复苏'); }
      return;
    }
    W.units = W.units.filter(function (u) { return u !== dst; });
    h.gold += 15 + 10 * dst.level; gainXp(h, 70 + 20 * dst.level);
    if (A.mode === 'world') {
      if (A.save.quest > 0 && A.save.quest < 4) A.save.quest++;
      var again = dst.home;
      A.respawns = (A.respawns || []).concat([{ t: W.time + 20, x: again.x, y: again.y, name: dst.title, level: dst.level }]);
    } else if (!W.units.some(function (u) { return u.kind === 'monster'; })) {
      A.save.floors = Math.max(A.save.floors, A.floor);
      h.gold += 60 * A.floor;
      A.selected = Math.min(9, A.floor + 1);
      A.sheet = 'result'; A.won = true;
      say('第 ' + A.floor + ' 层已破 · 金币 +' + (60 * A.floor));
    }
    keep();
  }

  function interact() {
    var h = A.hero, near = nearest(h, 350, function (u) { return u.kind === 'npc'; });
    if (!near) { say('附近没有可交互的对象'); return; }
    if (near.role === 'npc') {
      if (A.save.quest === 0 && A.place + 1 >= A.save.regions) { A.save.quest = 1; say(near.title + '：请替我击退三只' + WORLD[A.place].foe); }
      else say(near.title + '：' + questText());
    } else if (A.save.quest >= 4 || A.place + 1 < A.save.regions) {
      if (A.place + 1 >= A.save.regions) { A.save.regions = A.place + 2; A.save.quest = 0; }
      enterRegion(A.place + 1);
    } else say('传送阵未开启：' + questText());
  }

  // The cells of the open sheet; each cell's `do` runs when the player taps it.
  function sheetCells() {
    var s = A.save, h = A.hero, cells = [], title = A.mode === 'stage' ? '渡劫闯关' : '九州世界';
    function cell(x, y, w, hh, o) { o.x = x; o.y = y; o.w = w; o.h = hh; cells.push(o); return o; }
    var progress = A.loading ? '正在同步进度…' : A.mode === 'stage' ? '已破 ' + s.floors + ' 层' : '已开通 ' + s.regions + ' 处';
    cell(20, 6, 640, 34, { id: 'title', title: title + ' · ' + A.name + ' · ' + progress + ' · 金币 ' + Math.floor(h.gold) });
    if (A.sheet === 'list') {
      for (var n = 1; n <= 9; n++) (function (n) {
        cell(20 + ((n - 1) % 3) * 150, 52 + Math.floor((n - 1) / 3) * 82, 140, 72, { id: 'floor_' + n, title: '第 ' + n + ' 层',
          detail: n <= s.floors ? '已破' : n === s.floors + 1 ? '可挑战' : '未解锁', tap: true, disabled: n > s.floors + 1,
          active: n === A.selected, do: function () { A.selected = n; } });
      })(n);
      cell(490, 52, 170, 72, { id: 'start', title: '开始渡劫', detail: '第 ' + A.selected + ' 层', tap: true, active: true, disabled: A.loading,
        do: function () { startFloor(A.selected); } });
      cell(490, 134, 170, 72, { id: 'shop', title: '仙坊', detail: '购置丹药法宝', tap: true, do: function () { A.back = 'list'; A.sheet = 'shop'; } });
      cell(490, 216, 170, 72, { id: 'leave', title: '离开', detail: '返回大厅', tap: true, do: function () { A.exit = true; } });
    } else if (A.sheet === 'result') {
      cell(120, 60, 440, 70, { id: 'result', title: A.won ? '第 ' + A.floor + ' 层 · 渡劫成功' : '第 ' + A.floor + ' 层 · 渡劫失败',
        detail: '已破 ' + s.floors + ' 层 · 金币 ' + Math.floor(h.gold) });
      if (A.won && A.floor < 9) cell(120, 150, 140, 64, { id: 'nextFloor', title: '下一层', tap: true, active: true, do: function () { startFloor(A.floor + 1); } });
      cell(270, 150, 140, 64, { id: 'retry', title: '再战此层', tap: true, active: !A.won, do: function () { startFloor(A.floor); } });
      cell(420, 150, 140, 64, { id: 'list', title: '返回关卡', tap: true, do: function () { A.sheet = 'list'; } });
    } else if (A.sheet === 'shop') {
      SHOP.forEach(function (id, i) {
        var it = byItem[id];
        cell(20 + (i % 3) * 215, 52 + Math.floor(i / 3) * 82, 205, 72, { id: 'buy', title: it.name, detail: it.cost + ' 金', icon: id, tap: true,
          disabled: h.gold < it.cost || h.items.indexOf(null) < 0, do: function () {
            var slot = h.items.indexOf(null);
            if (h.gold < it.cost || slot < 0) return;
            h.gold -= it.cost; h.items[slot] = id; stats(h); keep(); say('购得' + it.name);
          } });
      });
      cell(450, 216, 210, 72, { id: 'back', title: '返回', tap: true, do: back });
    } else if (A.sheet === 'menu') {
      cell(240, 60, 200, 64, { id: 'resume', title: '继续', tap: true, active: true, do: back });
      if (A.mode === 'stage') cell(240, 134, 200, 64, { id: 'list', title: '返回关卡', tap: true, do: function () { A.sheet = 'list'; } });
      cell(240, A.mode === 'stage' ? 208 : 134, 200, 64, { id: 'leave', title: '离开', detail: '返回大厅', tap: true, do: function () { A.exit = true; } });
    } else if (A.sheet === 'map') {
      WORLD.forEach(function (place, i) {
        cell(20 + i * 162, 70, 152, 90, { id: place.region, title: place.name, detail: i < s.regions ? '已开通' : '未开通', tap: true,
          disabled: i >= s.regions, active: i === A.place, do: function () { enterRegion(i); } });
      });
      cell(450, 216, 210, 72, { id: 'back', title: '返回', tap: true, do: back });
    } else if (A.sheet === 'team') {
      cell(120, 70, 440, 90, { id: 'team', title: '组队', detail: !L ? '离线模式无法组队，登录后可与道友同行' : A.channel + ' · 此处道友 ' +
        (A.others.length ? A.others.map(function (o) { return o.name; }).join('、') : '暂无') });
      cell(450, 216, 210, 72, { id: 'back', title: '返回', tap: true, do: back });
    }
    return cells;
  }
  // Back closes the open sheet or opens the menu; from the stage list it leaves for the lobby.
  function back() {
    if (!A.sheet) A.sheet = 'menu';
    else if (A.sheet === 'list') A.exit = true;
    else if (A.sheet === 'shop' && A.back === 'list') { A.sheet = 'list'; A.back = null; }
    else if (A.sheet === 'result') A.sheet = 'list';
    else A.sheet = null;
  }

  function adventureAction(cmd, x, y, slot) {
    var h = A.hero;
    if (cmd === 'cell') { var c = A.cells[slot]; if (c && c.do && !c.disabled) c.do(); return; }
    if (cmd === 'leave') { A.exit = true; return; }
    if (cmd === 'back') { back(); return; }
    if (cmd === 'menu' || cmd === 'shop' || cmd === 'map' || cmd === 'team') {
      if (cmd === 'map' && A.mode !== 'world') return;
      if (A.sheet !== 'list' && A.sheet !== 'result') { A.back = null; A.sheet = cmd; }
      return;
    }
    if (A.sheet) return;
    if (cmd === 'fly' && A.mode === 'world') { A.flying = h.flying = !A.flying; h.order = null; say(A.flying ? '御剑而行' : '落地'); }
    else if (cmd === 'dodge' && A.mode === 'world') {
      if (A.dodge > 0 || !h.alive) return;
      A.dodge = 4;
      h.x = clamp(h.x + Math.cos(h.face) * 350, W.lo, W.hi); h.y = clamp(h.y + Math.sin(h.face) * 350, W.lo, W.hi);
      effect(h.x, h.y, 120, h.team);
    } else if (cmd === 'interact' && A.mode === 'world') interact();
    else if (!(h.flying && /attack|cast|right_click/.test(cmd))) command(h, cmd, x, y, slot);
  }

  function adventureFrame(dt) {
    var h = A.hero;
    if (!A.sheet) {
      W.time += dt;
      A.dodge = Math.max(0, A.dodge - dt);
      if (!h.alive && A.mode === 'world' && (h.respawn -= dt) <= 0) revive(h, 0, -1200);
      tickHero(h, dt);
      W.units.forEach(function (u) {
        if (u.kind !== 'monster' || !u.alive) return;
        u.atkT = Math.max(0, u.atkT - dt); u.state = 0;
        if (h.alive && !h.flying && (A.mode === 'stage' || dist(u, h) < 1000)) attack(u, h, dt);
        else if (distXY(u, u.home.x, u.home.y) > 20) stepToward(u, u.home.x, u.home.y, dt);
      });
      (A.respawns || []).filter(function (r) { return r.t <= W.time; }).forEach(function (r) { foe(r.name, r.x, r.y, r.level); });
      A.respawns = (A.respawns || []).filter(function (r) { return r.t > W.time; });
      ageLists(dt);
    }
    A.messageT -= dt;
    A.cells = A.sheet ? sheetCells() : [];
    var pins = W.units.filter(function (u) { return u.kind === (A.mode === 'world' ? 'npc' : 'monster'); }).map(function (u) { return [r1(u.x), r1(u.y)]; });
    var view = {
      region: A.region, map: [-HALF, -HALF, 2 * HALF], pins: pins, flying: A.flying, exit: A.exit,
      title: A.mode === 'stage' ? (A.floor ? '渡劫 · 第 ' + A.floor + ' 层' : '渡劫闯关') : '九州 · ' + WORLD[A.place].name + (A.channel ? ' · ' + A.channel : ''),
      objective: A.mode === 'stage' ? '击败心魔 · 剩余 ' + pins.length : questText(),
      message: A.messageT > 0 ? A.message : '', save: JSON.stringify(A.save)
    };
    if (A.sheet) view.cells = A.cells.map(function (c) { var o = {}; for (var k in c) if (k !== 'do') o[k] = c[k]; return o; });
    if (A.remote) view.request = progressRequest(dt);
    var frame = {
      id: h.id, team: 'blue', time: r1(W.time), socketEpoch: 0, status: null, units: W.units.map(unitRow).concat(travellers()),
      shots: shotRows(), effects: W.effects, hero: ownHero(h, { dodge: r1(A.dodge), inShopZone: false, undo: 0 }), adventure: view
    };
    if (L) {
      linkTick(dt);
      if (L.ready && (A.posT -= dt) <= 0) {
        A.posT = 0.3;
        send({ t: 'pos', place: A.place, x: r1(h.x), y: r1(h.y), face: r1(h.face), flying: A.flying, hero: h.heroId, level: h.level });
      }
      if (A.exit) L.closeEpoch = L.epoch;
      linkFields(frame);
      view.packets = L.packets; L.packets = [];
    }
    return JSON.stringify(frame);
  }
  // The other players in this place of the world, as the server last named them.
  function travellers() {
    return L ? A.others.map(function (o, i) {
      var id = HEROES[o.hero] ? o.hero : 'pk_jianxian';
      return [100000 + i, 'hero', 'blue', r1(o.x), r1(o.y), 100, 100, id, r1(o.face), 0, o.level | 0 || 1, true, o.flying ? 300 : 0, 0, 0,
        'hero_' + id, 100, 0, 0, true, o.name];
    }) : [];
  }

  // ================= touch layout (controlLayout, touch devices only) =================
  function layout(w, h, scene, left, right, bottom) {
    var r = w - right - 60, b = h - bottom - 60, l = {
      stick: [left + 80, b - 20, 52], cancel: [r - 150, 60, 22], attack: [r, b, 38],
      skill_0: [r - 80, b + 10, 26], skill_1: [r - 70, b - 62, 26], skill_2: [r - 10, b - 86, 26], skill_3: [r + 20, b - 150, 26],
      spell_4: [r - 150, b + 20, 18], spell_5: [r - 150, b - 30, 18],
      levelup_0: [r - 80, b - 25, 12], levelup_1: [r - 70, b - 97, 12], levelup_2: [r - 10, b - 121, 12], levelup_3: [r + 20, b - 185, 12]
    };
    if (scene === 'battle') { l.ward = [r - 200, b + 20, 18]; l.recall = [r - 200, b - 30, 18]; l.tower = [r + 10, b - 230, 16]; }
    return l;
  }

  return {
    start: function (text) {
      var c = JSON.parse(text);
      if (c.adventure) branch = adventure(c);
      else if (c.spectate) branch = spectateMatch(c);
      else if (c.wsUrl && c.matchId) branch = onlineMatch(c);
      else branch = localMatch(c);
    },
    incoming: function (type, payload) { linkEvent(String(type), String(payload)); },
    frame: function (dt) { return branch.frame(Math.min(0.25, Math.max(0, +dt || 0))); },
    action: function (cmd, x, y, slot) { branch.action(String(cmd), +x || 0, +y || 0, slot | 0); },
    catalog: function () { return JSON.stringify({ items: ITEMS, builds: BUILDS }); },
    controlLayout: function (w, h, scene, left, right, bottom) { return JSON.stringify(layout(w, h, scene, left, right, bottom)); },
    // A new token after a stale one (11003) opens the link again with it.
    updateAccess: function (token) {
      if (!L || !token || token === L.token) return;
      L.token = String(token);
      if (L.refresh) { L.refresh = false; L.epoch++; }
    },
    adventureResponse: function (id, data) { if (A) progressReply(id | 0, String(data)); }
  };
})();
