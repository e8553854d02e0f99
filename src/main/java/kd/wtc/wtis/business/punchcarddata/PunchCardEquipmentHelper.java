/*
 * Looks up punching devices (wtpm_punchcardequip) by their identification code. The devices are
 * fully loaded, so their sign source and time zone read back as objects, and are returned keyed by
 * the code; codes without a device have no entry.
 */
package kd.wtc.wtis.business.punchcarddata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 打卡设备助手
 */
public class PunchCardEquipmentHelper {

    private static final String PUNCH_CARD_EQUIP = "wtpm_punchcardequip";

    private PunchCardEquipmentHelper() {
        // static helper
    }

    /**
     * 按识别码获取打卡设备
     *
     * @param equipNumbers 设备识别码
     * @return 识别码与设备的映射，识别码重复时取先查到的设备
     */
    public static Map<String, DynamicObject> getEquipmentList(Set<String> equipNumbers) {
        DynamicObject[] equipments = new HRBaseServiceHelper(PUNCH_CARD_EQUIP)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", equipNumbers)});
        Map<String, DynamicObject> equipmentMap = new HashMap<>(equipments.length);
        for (DynamicObject equipment : equipments) {
            equipmentMap.putIfAbsent(equipment.getString("number"), equipment);
        }
        return equipmentMap;
    }

}
