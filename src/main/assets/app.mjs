// The screen of OMOX: every job reaches the native side through the bridges that MapActivity registers.
import { calibrate } from './calibration.mjs';

const $ = (id) => document.getElementById(id);
const say = (id, text) => { $(id).textContent = text; };
const parse = (text) => (text ? JSON.parse(text) : null);
const number = (value) => (value === '' ? NaN : Number(value));
const fixed = (value, digits = 1) => (typeof value === 'number' ? value.toFixed(digits) : '–');

function element(tag, text, attributes = {}) {
  const node = document.createElement(tag);
  if (text != null) node.textContent = text;
  Object.assign(node, attributes);
  return node;
}

function button(text, action) {
  return element('button', text, { type: 'button', onclick: action });
}

function details(list, entries) {
  list.replaceChildren(...entries.flatMap(([term, value]) => [element('dt', term), element('dd', value ?? '–')]));
}

// OmoxRouting is asynchronous: request() gives an id, take(id) answers once the provider has.
function ask(operation, payload) {
  const id = OmoxRouting.request(operation, JSON.stringify(payload));
  if (!id) return Promise.reject(new Error('Permintaan ditolak. Tunggu permintaan lain selesai.'));
  const started = Date.now();
  return new Promise((resolve, reject) => {
    const timer = setInterval(() => {
      const answer = parse(OmoxRouting.take(id));
      if (!answer && Date.now() - started < 120000) return;
      clearInterval(timer);
      if (!answer) {
        OmoxRouting.forget(id);
        reject(new Error('Penyedia tidak menjawab.'));
      } else if (answer.ok) resolve(answer.data);
      else reject(new Error(answer.message));
    }, 250);
  });
}

// Profile
const profileFields = ['name', 'batteryKwh', 'consumptionWhPerKm', 'reservePercent'];
const profileForm = $('profile-form');

function profile() {
  return parse(OmoxProfile.read());
}

function loadProfile() {
  const saved = profile() ?? {};
  for (const field of profileFields) profileForm.elements[field].value = saved[field] ?? '';
}

profileForm.onsubmit = (event) => {
  event.preventDefault();
  const value = { name: profileForm.elements.name.value.trim() };
  for (const field of profileFields.slice(1)) value[field] = number(profileForm.elements[field].value);
  say('profile-message', OmoxProfile.write(JSON.stringify(value)) ? 'Profil tersimpan.' : 'Profil ditolak; periksa isian.');
};

$('profile-clear').onclick = () => {
  say('profile-message', OmoxProfile.clear() ? 'Profil dihapus.' : 'Profil belum dapat dihapus.');
  loadProfile();
};

// Position, from the page's geolocation prompt that MapActivity answers
let position = null;

function locate() {
  say('position', 'mencari…');
  navigator.geolocation.getCurrentPosition(
    (found) => {
      position = { lat: found.coords.latitude, lon: found.coords.longitude };
      say('position', `${position.lat.toFixed(5)}, ${position.lon.toFixed(5)} (±${Math.round(found.coords.accuracy)} m)`);
    },
    (error) => say('position', `tidak tersedia (${error.message})`),
    { enableHighAccuracy: true, timeout: 20000 },
  );
}
$('locate').onclick = locate;

// Charger catalogue, changed by compare-and-write against what was read
function catalogue() {
  return parse(OmoxCatalogue.read()) ?? { chargers: [] };
}

function changeCatalogue(change) {
  const before = OmoxCatalogue.read();
  const next = change(parse(before) ?? { chargers: [] });
  say('catalogue-message', OmoxCatalogue.compareAndWrite(before, JSON.stringify(next)) ? '' : 'Katalog berubah atau ditolak; coba lagi.');
  renderCatalogue();
}

function renderCatalogue() {
  const { chargers } = catalogue();
  $('chargers').replaceChildren(...chargers.map((charger) => {
    const item = element('li', `${charger.name} · ${charger.powerWatts} W `);
    item.append(button('Hapus', () => changeCatalogue((c) => ({ chargers: c.chargers.filter((other) => other.id !== charger.id) }))));
    return item;
  }));
  $('trip-charger').replaceChildren(...chargers.map((charger, i) => element('option', `${charger.name} (${charger.powerWatts} W)`, { value: i })));
}

// Place search
const destinations = [];

function renderDestinations() {
  $('destinations').replaceChildren(...destinations.map((place, i) =>
    element('li', `${place.name} `).appendChild(button('Hapus', () => {
      destinations.splice(i, 1);
      renderDestinations();
    })).parentNode));
}

$('search-form').onsubmit = async (event) => {
  event.preventDefault();
  const payload = { query: event.target.elements.query.value.trim() };
  if (position) Object.assign(payload, position);
  say('search-message', 'Mencari…');
  try {
    const { features } = await ask('search', payload);
    say('search-message', features.length ? '' : 'Tidak ada hasil.');
    $('search-results').replaceChildren(...features.map((feature) => {
      const [lon, lat] = feature.geometry.coordinates;
      const { name, city } = feature.properties;
      const place = { name: name ?? 'Tanpa nama', lat, lon };
      const power = element('input', null, { type: 'number', min: 1, max: 10000, value: 2200, title: 'Daya (W)' });
      const item = element('li', `${place.name}${city ? `, ${city}` : ''} `);
      item.append(
        button('Jadikan tujuan', () => { destinations.push(place); renderDestinations(); }),
        power, ' W ',
        button('Tambah charger', () => changeCatalogue((c) => ({
          chargers: [...c.chargers, { id: crypto.randomUUID(), ...place, powerWatts: number(power.value) }],
        }))),
      );
      return item;
    }));
  } catch (error) {
    say('search-message', error.message);
  }
};

// Plan and energy forecast (shared/DATA.md): routes, heights, SOC per leg
function decode(shape) {
  const points = [];
  let index = 0;
  const value = [0, 0];
  while (index < shape.length) {
    for (const axis of [0, 1]) {
      let result = 0;
      let shift = 0;
      let byte;
      do {
        byte = shape.charCodeAt(index++) - 63;
        result += (byte & 0x1f) * 2 ** shift;
        shift += 5;
      } while (byte >= 0x20);
      value[axis] += result % 2 ? -(result + 1) / 2 : result / 2;
    }
    points.push({ lat: value[0] / 1e6, lon: value[1] / 1e6 });
  }
  return points;
}

function toRoute(leg) {
  return {
    status: 'ready',
    distanceKm: leg.summary.length,
    geometry: decode(leg.shape),
    maneuvers: (leg.maneuvers ?? []).map((m) => ({ begin_shape_index: m.begin_shape_index, instruction: m.instruction })),
  };
}

function energyRule(saved) {
  const models = parse(OmoxModels.read());
  const model = models?.target?.status === 'verified' ? models.models?.[0] : null;
  const consumption = model?.consumptionWhPerKm ?? saved.consumptionWhPerKm;
  const source = model?.consumptionWhPerKm != null ? 'calibrated' : 'profile';
  if (!(consumption > 0) || !(saved.batteryKwh > 0) || !(saved.reservePercent >= 0)) {
    throw new Error('Lengkapi profil kendaraan terlebih dahulu.');
  }
  return { consumption, source, drop: (km) => (km * consumption) / (saved.batteryKwh * 10), reserve: saved.reservePercent };
}

function plans() {
  return parse(OmoxPlans.read()) ?? { activeId: null, records: [] };
}

function activePlan() {
  const archive = plans();
  return archive.records.find((record) => record.id === archive.activeId) ?? null;
}

function predictions() {
  const forecast = parse(OmoxPredictions.read());
  return forecast && forecast.planId === activePlan()?.id ? forecast.legs : [];
}

function renderPlan() {
  const plan = activePlan();
  const legs = predictions();
  $('legs').replaceChildren(...legs.map((p) => {
    const row = element('tr');
    row.append(...[`${p.legIndex + 1}. ${plan.destinations[p.legIndex]?.name ?? ''}`, fixed(p.distanceKm, 2),
      fixed(p.ascentMeters, 0), fixed(p.arrivalSoc), p.feasible ? 'ya' : 'tidak'].map((text) => element('td', text)));
    return row;
  }));
  $('nav-leg').replaceChildren(...(plan?.destinations ?? []).map((place, i) =>
    element('option', `Etape ${i + 1}: ke ${place.name}`, { value: i })));
}

$('plan').onclick = async () => {
  try {
    const saved = profile();
    if (!saved) throw new Error('Simpan profil kendaraan terlebih dahulu.');
    const rule = energyRule(saved);
    const soc = number($('plan-soc').value);
    if (!(soc >= 0 && soc <= 100)) throw new Error('SOC harus 0–100%.');
    if (!position) throw new Error('Ambil posisi terlebih dahulu.');
    if (!destinations.length) throw new Error('Pilih tujuan dari pencarian.');
    say('plan-message', 'Menghitung rute…');
    const answer = await ask('route', {
      locations: [position, ...destinations].map(({ lat, lon }) => ({ lat, lon })),
      costing: 'motor_scooter',
      directions_options: { language: 'id-ID' },
    });
    const routes = answer.trip.legs.map(toRoute);
    const id = crypto.randomUUID();
    const forecast = [];
    let departure = soc;
    for (const [legIndex, route] of routes.entries()) {
      say('plan-message', `Mengambil ketinggian etape ${legIndex + 1}…`);
      const { height } = await ask('elevation', { shape: route.geometry });
      const ascentMeters = height.reduce((sum, h, i) => sum + (i ? Math.max(0, h - height[i - 1]) : 0), 0);
      const arrivalSoc = departure - rule.drop(route.distanceKm);
      forecast.push({
        planId: id, legIndex, distanceKm: route.distanceKm, ascentMeters,
        consumptionWhPerKm: rule.consumption, source: rule.source,
        departureSoc: departure, arrivalSoc, feasible: arrivalSoc >= rule.reserve,
      });
      departure = arrivalSoc;
    }
    const before = OmoxPlans.read();
    const archive = parse(before) ?? { activeId: null, records: [] };
    archive.records = [...archive.records, {
      id, planningRevision: crypto.randomUUID(), createdAt: new Date().toISOString(),
      departure: position, destinations: [...destinations], legs: routes.map((route) => ({ route })),
    }].slice(-10);
    archive.activeId = id;
    if (!OmoxPlans.compareAndWrite(before, JSON.stringify(archive))) throw new Error('Rencana berubah saat dihitung; hitung ulang.');
    if (!OmoxPredictions.write(JSON.stringify({ planId: id, legs: forecast }))) throw new Error('Prakiraan belum tersimpan.');
    say('plan-message', forecast.every((p) => p.feasible) ? 'Rencana tersimpan.' : 'Rencana tersimpan, tetapi ada etape di bawah cadangan.');
    renderPlan();
  } catch (error) {
    say('plan-message', error.message);
  }
};

// Trip recording and charging
function history() {
  return parse(OmoxTrips.history()) ?? [];
}

function tripPayload(action) {
  const soc = number($('trip-soc').value);
  const legs = predictions();
  const trip = history().at(-1);
  switch (action) {
    case 'start': return { soc, profile: profile() ?? {}, prediction: legs[0] ?? null };
    case 'leg': return { prediction: legs[trip?.legs.length ?? 0] ?? null };
    case 'soc':
    case 'charge-end': return { soc };
    case 'charge-start': {
      const charger = catalogue().chargers[$('trip-charger').value];
      if (!charger) throw new Error('Tambah charger ke katalog terlebih dahulu.');
      return { soc, powerWatts: charger.powerWatts, name: charger.name };
    }
    default: return {};
  }
}

for (const control of document.querySelectorAll('[data-trip]')) {
  control.onclick = () => {
    try {
      const action = control.dataset.trip;
      say('trip-message', OmoxTrips.command(action, JSON.stringify(tripPayload(action))) ? '' : 'Perintah ditolak.');
    } catch (error) {
      say('trip-message', error.message);
    }
  };
}

// History, export, deletion and calibration
function renderHistory() {
  const ticked = new Set(selected());
  $('history').replaceChildren(...history().reverse().map((trip) => {
    const box = element('input', null, { type: 'checkbox', value: trip.id, checked: ticked.has(trip.id) });
    const label = element('label');
    label.append(box, ` ${new Date(trip.startedAt).toLocaleString('id-ID')} · ${trip.state} · ${trip.legs.length} etape · ` +
      `${trip.locations.length} lokasi · ${trip.observations.length} SOC · ${trip.charges.length} isi`);
    return element('li').appendChild(label).parentNode;
  }));
}

function selected() {
  return [...$('history').querySelectorAll('input:checked')].map((box) => box.value);
}

$('export').onclick = () => {
  const answer = JSON.parse(OmoxTrips.exportSelected(JSON.stringify(selected())));
  say('history-message', answer.status === 'prepared' ? `Ekspor disiapkan: ${answer.filename}` : answer.message);
};

$('delete').onclick = () => {
  const answer = JSON.parse(OmoxTrips.deleteSelected(JSON.stringify(selected())));
  say('history-message', answer.status === 'deleted' ? `${answer.count} catatan dihapus.` : answer.message);
  renderHistory();
};

function renderCalibration(report) {
  const { summary, target } = report;
  details($('calibration'), [
    ['Status', target.status === 'verified' ? 'terverifikasi' : `belum terverifikasi: ${target.message}`],
    ['Konsumsi (Wh/km)', fixed(report.models[0]?.consumptionWhPerKm)],
    ['Etape uji', `${summary.calibratedHoldoutLegs} dari ${summary.calibratedHoldoutTrips} trip`],
    ['Galat rata-rata (poin)', fixed(summary.meanAbsoluteErrorPp)],
    ['Galat terbesar (poin)', fixed(summary.maxAbsoluteErrorPp)],
    ['Etape di atas 5 poin', summary.legsOutsideFivePp],
    ['Di bawah cadangan', summary.reserveBreaches],
    ['Cadangan tak diketahui', summary.unknownReserveLegs],
    ['Etape dikecualikan', report.excluded.length],
  ]);
}

$('calibrate').onclick = () => {
  const report = calibrate(JSON.parse(OmoxTrips.calibrationSnapshot()));
  const stored = OmoxModels.write(JSON.stringify(report));
  say('history-message', stored ? 'Kalibrasi tersimpan.' : 'Riwayat berubah saat kalibrasi; coba lagi.');
  renderCalibration(stored ? report : parse(OmoxModels.read()) ?? report);
};

// Navigation, with voice, permission settings and replanning
function navigationPayload(action, state) {
  const plan = activePlan();
  const legIndex = number($('nav-leg').value);
  if (action === 'mute') return { muted: !state.muted };
  if (action === 'start') {
    if (!plan?.legs[legIndex]) throw new Error('Hitung rencana terlebih dahulu.');
    return { route: plan.legs[legIndex].route, planId: plan.id, completedDestinations: legIndex };
  }
  if (action !== 'replan') return {};
  if (!plan) throw new Error('Hitung rencana terlebih dahulu.');
  const trip = history().at(-1);
  const reading = trip?.observations.at(-1);
  const at = new Date().toISOString();
  return {
    planId: plan.id,
    reason: 'manual',
    completedDestinations: legIndex,
    observation: {
      id: reading ? `${trip.id}:${reading.at}` : null,
      soc: reading?.soc ?? null,
      observedAt: reading ? new Date(reading.at).toISOString() : null,
      position: state.lat != null ? { lat: state.lat, lon: state.lon, accuracyMeters: null, observedAt: at } : null,
    },
    travelSinceObservation: { complete: false, distanceKm: 0, ascentMeters: 0 },
  };
}

for (const control of document.querySelectorAll('[data-nav]')) {
  control.onclick = () => {
    try {
      const action = control.dataset.nav;
      const payload = navigationPayload(action, JSON.parse(OmoxNavigation.status()));
      say('nav-message', OmoxNavigation.command(action, JSON.stringify(payload)) ? '' : 'Perintah ditolak.');
    } catch (error) {
      say('nav-message', error.message);
    }
  };
}

function describeReplan(replan) {
  if (!replan) return null;
  const parts = [replan.status, replan.message];
  if (replan.changes?.length) parts.push(`${replan.changes.length} etape berubah`);
  if (replan.guidanceUpdated) parts.push('panduan diperbarui');
  return parts.filter(Boolean).join(' · ');
}

function poll() {
  const trip = JSON.parse(OmoxTrips.status());
  details($('trip-status'), [
    ['Status', trip.state], ['Lokasi tercatat', trip.locationCount],
    ['Perekaman lokasi', trip.locationStatus], ['Galat', trip.error],
  ]);
  const navigation = JSON.parse(OmoxNavigation.status());
  details($('nav-status'), [
    ['Status', navigation.state], ['Lokasi', navigation.location], ['Instruksi', navigation.instruction],
    ['Jarak ke belokan (m)', fixed(navigation.distanceToTurnMeters, 0)],
    ['Suara', navigation.muted ? `${navigation.voice} (bisu)` : navigation.voice],
    ['Hitung ulang', describeReplan(navigation.replan)], ['Galat', navigation.error],
  ]);
}

loadProfile();
renderCatalogue();
renderDestinations();
renderPlan();
renderHistory();
locate();
poll();
setInterval(() => {
  poll();
  renderHistory();
}, 2000);
