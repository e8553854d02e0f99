/* Stand-in for the companion library's per-entity data helper (working replacement: reads and writes the in-memory entity store). */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Data access bound to one entity. Loaded objects ({@code load*}, {@code loadSingle},
 * {@code queryOne(pk)}) carry every property and give a referenced row through getDynamicObject;
 * {@code query} objects carry the selected items' root properties plus id;
 * {@code queryOriginal*} rows are flat (a reference column holds the raw id, a dotted item is a
 * flat key). All results are detached copies: changes count only after save/update. Multiple
 * filters are ANDed; a null filter array matches every row.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    // ------------------------------------------------------------------ query objects

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, -1);
    }

    /** At most {@code top} rows (&lt;= 0: all). */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return array(EntityStore.query(entityName, selectFields, filters, orderBy, top));
    }

    /** The first match (carrying the selected items plus id) or null. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(EntityStore.query(entityName, selectFields, filters, null, 1));
    }

    /** The loaded row with this primary key, or null. */
    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return array(EntityStore.queryRaw(entityName, selectFields, filters, null, -1));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return first(EntityStore.queryRaw(entityName, selectFields, filters, null, 1));
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBy, -1);
    }

    // ------------------------------------------------------------------ loaded objects

    /** The first matching loaded row, or null. */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(EntityStore.load(entityName, filters, null, 0, 1));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(filter == null ? null : filter.toArray());
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return array(EntityStore.load(entityName, filters, null, 0, -1));
    }

    /** The loaded rows with these primary keys (missing keys are skipped). */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return array(EntityStore.loadByIds(entityName, pks));
    }

    /** The loaded row with this primary key; null for a null key or a missing row. */
    public DynamicObject loadSingle(Object pk) {
        return EntityStore.loadOne(entityName, pk);
    }

    /** A new empty object of the entity with the schema's defaults, ready for set and save. */
    public DynamicObject generateEmptyDynamicObject() {
        return EntityStore.fillDefaults(new DynamicObject(EntityStore.type(entityName)), EntityStore.type(entityName));
    }

    // ------------------------------------------------------------------ writes

    /** Inserts or replaces each object by id (an object without id gets one); returns them. */
    public DynamicObject[] save(DynamicObject[] objects) {
        return EntityStore.save(entityName, objects);
    }

    /** Writes the properties each object carries onto its stored row (an empty array does nothing). */
    public void update(DynamicObject[] objects) {
        EntityStore.update(entityName, objects);
    }

    public void updateOne(DynamicObject object) {
        EntityStore.update(entityName, new DynamicObject[]{object});
    }

    public void delete(Object[] pks) {
        EntityStore.delete(entityName, pks == null ? List.of() : Arrays.asList(pks));
    }

    /** Deletes one row; the key may be a Long, Integer or numeric String. */
    public void deleteOne(Object pk) {
        EntityStore.delete(entityName, Arrays.asList(pk));
    }

    public void deleteByFilter(QFilter[] filters) {
        EntityStore.deleteByFilter(entityName, filters);
    }

    // ------------------------------------------------------------------ helpers

    private static DynamicObject[] array(List<DynamicObject> rows) {
        return rows.toArray(new DynamicObject[0]);
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
