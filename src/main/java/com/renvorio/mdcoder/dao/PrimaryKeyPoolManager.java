package com.renvorio.mdcoder.dao;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.util.PrimaryKeyPoolUtil;
import com.zentedor.mdcoder.util.BigVector;

/**
 * Hands out primary key pools per object type from an in-memory static list that
 * loadPersistantState fills from PkPoolDao. The getters ask for type 1 (patient), 2 (case), 3
 * (visit) or 4 (charge); each goes through getAvailablePools, which returns pools of that type
 * that still have a key and drops used-up pools from both the list and the database, then
 * findEarliestPool picks one using PrimaryKeyPool.before. getExhaustedPools reports, by mapped
 * type name, each type whose remaining key count is below PrimaryKeyPoolUtil.THRESHOLD. Changes to
 * the list reach the database only when savePools runs.
 */
public class PrimaryKeyPoolManager {

	public static BigVector pools = new MDTVector();
	public static PkPoolDao poolDao;
	public static boolean poolErrorMessage = false;
	/**
	 * Set to true before loading so the table is read at most once; resetPersistantState does not
	 * clear it.
	 */
	public static Boolean persistentStateLoaded = new Boolean(false);

	public PrimaryKeyPoolManager() {
		poolDao = new PkPoolDao();
	}

	/**
	 * The first pool stays the pick unless a later one is before it, so among pools where neither
	 * is before the other the earlier element wins; an empty vector gives null.
	 */
	public final PrimaryKeyPool findEarliestPool(BigVector vector) {
		if (vector.isEmpty()) {
			return null;
		}
		PrimaryKeyPool currentPk = (PrimaryKeyPool) vector.elementAt(0);
		for (int i = 1; i < vector.size(); i++) {
			PrimaryKeyPool compPk = (PrimaryKeyPool) vector.elementAt(i);
			if (compPk.before(currentPk)) {
				currentPk = compPk;
			}
		}
		return currentPk;
	}

	public void deletePools() {
		pools.removeAll();
		poolDao.deletePkPools();
	}

	public PrimaryKeyPool getCasePkPool() {
		return findEarliestPool(getAvailablePools(2));
	}

	public PrimaryKeyPool getChargePkPool() {
		return findEarliestPool(getAvailablePools(4));
	}

	public BigVector getExhaustedPools() {
		BigVector exhaustedPools = new BigVector();

		addIfExhausted(exhaustedPools, 1);
		addIfExhausted(exhaustedPools, 2);
		addIfExhausted(exhaustedPools, 3);
		addIfExhausted(exhaustedPools, 4);

		return exhaustedPools;
	}

	public PrimaryKeyPool getPatientPkPool() {
		return findEarliestPool(getAvailablePools(1));
	}

	public PrimaryKeyPool getVisitPkPool() {
		return findEarliestPool(getAvailablePools(3));
	}

	/**
	 * Sums available key counts over the type's pools: counts 30 and 50 against a threshold of 100
	 * give 80, so false. Calling it also removes exhausted pools through getAvailablePools.
	 */
	public boolean hasEnoughKeys(int objectType, Long threshold) {
		BigVector availablePools = getAvailablePools(objectType);
		long count = 0;
		for (int i = 0; i < availablePools.size(); ++i) {
			PrimaryKeyPool pkP = (PrimaryKeyPool) availablePools.elementAt(i);
			count += pkP.getAvailableKeyCount();
		}

		return (count >= threshold ? true : false);
	}

	public void loadPersistantState() {
		if (!persistentStateLoaded) {
			persistentStateLoaded = new Boolean(true);
			poolDao.startAtomic();
			// A new vector replaces the static list, so a reference obtained earlier from getPools
			// keeps pointing at the old object.
			pools = new MDTVector();
			poolDao.getPkPools(pools);
			poolDao.endAtomic();

		}
	}

	public void resetPersistantState() {
		deletePools();
	}

	public void savePools() {
		poolDao.startAtomic();
		poolDao.saveOrUpdatePkPools(pools);
		poolDao.endAtomic();
	}

	public static BigVector getPools() {
		return pools;
	}

	// Returns the pools of the given type that still have keys and removes
	// the exhausted ones from the list and the database.
	public final BigVector getAvailablePools(int type) {
		BigVector result = new BigVector();
		BigVector toDelete = new BigVector();

		for (int i = 0; i < pools.size(); ++i) {
			PrimaryKeyPool poolI = (PrimaryKeyPool) pools.elementAt(i);
			// Pools of other types are skipped, neither returned nor deleted.
			if (poolI.getObjectType() == type) {
				if (poolI.hasNextKey()) {
					result.addElement(poolI);
				} else {
					toDelete.addElement(poolI);
				}
			}
		}

		// Removal compares by identity (==), so only the exact objects collected above are
		// dropped, one list entry each.
		if (!toDelete.isEmpty()) {
			for (int i = 0; i < toDelete.size(); ++i) {
				Object poolI = toDelete.elementAt(i);
				for (int j = 0; j < pools.size(); ++j) {
					if (poolI == pools.elementAt(j)) {
						pools.removeElementAt(j);
						break;
					}
				}
			}

			// Rows are deleted by each pool's key.
			poolDao.startAtomic();
			for (int i = 0; i < toDelete.size(); ++i) {
				PrimaryKeyPool pool = (PrimaryKeyPool) toDelete.get(i);
				poolDao.deletePkPool(pool);
			}
			poolDao.endAtomic();
		}
		return result;
	}

	public final void addIfExhausted(BigVector exhaustedPools, int poolType) {
		// A type with no pools has a total of 0 and is reported whenever the threshold is above 0.
		if (!hasEnoughKeys(poolType, PrimaryKeyPoolUtil.THRESHOLD)) {
			exhaustedPools.addElement(PrimaryKeyPoolUtil.mapStringType(poolType));
		}
	}
}
