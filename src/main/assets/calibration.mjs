// The calibration report of shared/DATA.md, fitted from OmoxTrips.calibrationSnapshot().

function meters(a, b) {
  const rad = Math.PI / 180;
  const h = Math.sin(((b.lat - a.lat) * rad) / 2) ** 2 +
    Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin(((b.lon - a.lon) * rad) / 2) ** 2;
  return 2 * 6371000 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
}

function usable(trip, legIndex) {
  const socs = trip.observations.filter((o) => o.legIndex === legIndex);
  const fixes = trip.locations.filter((l) => l.legIndex === legIndex);
  let km = 0;
  for (let i = 1; i < fixes.length; i++) km += meters(fixes[i - 1], fixes[i]) / 1000;
  const battery = trip.profile?.batteryKwh;
  if (trip.state !== 'ended') return { reason: 'Trip belum selesai.' };
  if (socs.length < 2) return { reason: 'Kurang dari dua pembacaan SOC.' };
  const dropPp = socs[0].soc - socs[socs.length - 1].soc;
  if (!(dropPp > 0)) return { reason: 'SOC tidak turun.' };
  if (km < 1) return { reason: 'Jejak lokasi kurang dari 1 km.' };
  if (!(battery > 0)) return { reason: 'Profil trip tanpa batteryKwh.' };
  return {
    leg: {
      tripId: trip.id, legIndex, km, dropPp, battery,
      energyWh: (dropPp / 100) * battery * 1000,
      lastSoc: socs[socs.length - 1].soc,
      reserve: trip.profile.reservePercent,
    },
  };
}

function consumption(legs) {
  return legs.reduce((sum, leg) => sum + leg.energyWh, 0) / legs.reduce((sum, leg) => sum + leg.km, 0);
}

export function calibrate(snapshot) {
  const legs = [];
  const excluded = [];
  for (const trip of snapshot.trips) {
    trip.legs.forEach((_, legIndex) => {
      const { leg, reason } = usable(trip, legIndex);
      if (leg) legs.push(leg);
      else excluded.push({ tripId: trip.id, legIndex, reason });
    });
  }
  const evaluations = [];
  const evaluationExcluded = [];
  for (const leg of legs) {
    const others = legs.filter((other) => other.tripId !== leg.tripId);
    if (!others.length) {
      if (!evaluationExcluded.some((e) => e.tripId === leg.tripId)) {
        evaluationExcluded.push({ tripId: leg.tripId, reason: 'Tidak ada trip lain untuk pembanding.' });
      }
      continue;
    }
    const predictedDropPp = (leg.km * consumption(others)) / (leg.battery * 10);
    evaluations.push({
      tripId: leg.tripId, legIndex: leg.legIndex, predictedDropPp,
      actualDropPp: leg.dropPp, errorPp: predictedDropPp - leg.dropPp,
    });
  }
  const errors = evaluations.map((e) => Math.abs(e.errorPp));
  const outside = errors.filter((e) => e > 5).length;
  return {
    version: 1,
    createdAt: new Date().toISOString(),
    historyRevision: snapshot.revision,
    models: legs.length
      ? [{ consumptionWhPerKm: consumption(legs), legs: legs.length, distanceKm: legs.reduce((s, l) => s + l.km, 0) }]
      : [],
    evaluations,
    excluded,
    evaluationExcluded,
    summary: {
      calibratedHoldoutLegs: evaluations.length,
      calibratedHoldoutTrips: new Set(evaluations.map((e) => e.tripId)).size,
      meanAbsoluteErrorPp: errors.length ? errors.reduce((s, e) => s + e, 0) / errors.length : null,
      maxAbsoluteErrorPp: errors.length ? Math.max(...errors) : null,
      legsOutsideFivePp: outside,
      reserveBreaches: legs.filter((l) => l.reserve != null && l.lastSoc < l.reserve).length,
      unknownReserveLegs: legs.filter((l) => l.reserve == null).length,
    },
    target: evaluations.length && !outside
      ? { status: 'verified' }
      : {
          status: 'unverified',
          message: evaluations.length
            ? 'Ada etape dengan galat di atas 5 poin; memakai konsumsi profil.'
            : 'Belum ada etape uji dari trip lain; memakai konsumsi profil.',
        },
  };
}
