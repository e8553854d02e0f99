/*
 * Builds and dispatches a timed generation task from a parameter map. A raw map of JSON-encoded
 * values is parsed into an AttSumTaskReq by buildReqParam. init then flattens it back into the
 * shared paramMap field, which is passed to the parent's executeRetTaskId. The parent calls
 * beforeGenTask as a pre-check that rejects a missing attendance period or generation rule.
 * Because paramMap is an instance field rewritten by each execute(AttSumTaskReq) call, its
 * contents always reflect the most recent request handled by this instance.
 */
package kd.wtc.wtis.business.timingtask.gen;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.sdk.wtc.wtbs.business.task.DispatchTaskResp;
import kd.sdk.wtc.wtis.business.task.AttSumTaskReq;
import kd.wtc.wtbs.common.lang.WTCException;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class GenTaskGenerator extends AbsGenTimingTask{
    private Map<String, Object>  paramMap;
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null or empty map is a no-op: nothing is built, dispatched or thrown.
        if(WTCCollections.isNotEmpty(map)) {
            try{
                // execute(AttSumTaskReq) already turns its own failures into a response, so this
                // catch mainly wraps parsing failures from buildReqParam, such as malformed JSON
                // or a non-numeric id. The returned response is not used here.
                execute(buildReqParam(map));
            }catch (Exception e){
                throw new WTCException(e);
            }
        }
    }

    /**
     * The three list keys hold JSON arrays of longs, and the three id keys hold JSON objects whose
     * "id" is read, e.g. attperiodId "{\"id\":123}" gives setAttPeriodId(123). A key that is
     * absent, or for id keys empty or lacking "id", leaves that request field unset.
     */
    private AttSumTaskReq buildReqParam(Map<String, Object> map) throws ParseException {
        AttSumTaskReq req = new AttSumTaskReq();
        // The value is re-read from the map and parsed with toString, so a value that is already a
        // List parses only if its toString is valid JSON.
        if(null != map.get("personentity")){
            req.setAttFileBoIds(JSONObject.parseArray(map.get("personentity").toString(),Long.class));
        }
        Object adminOrg = map.get("ADMIN_ORG_ID_LIST");
        if(null != adminOrg){
            req.setAdminOrgIds(JSONObject.parseArray(map.get("ADMIN_ORG_ID_LIST").toString(),Long.class));
        }
        Object excludeFile = map.get("EXCLUDE_FILE_LIST");
        if(null != excludeFile){
            req.setExtantFileBoIds(JSONObject.parseArray(map.get("EXCLUDE_FILE_LIST").toString(),Long.class));
        }
        Object attPeriod = map.get("attperiodId");
        // An empty string is skipped as well as null, so an empty form value does not reach the
        // JSON parser.
        if(null != attPeriod && WTCStringUtils.isNotEmpty(attPeriod.toString())){
            Map<String,Object> attPeriodObj = JSONObject.parseObject(attPeriod.toString(), Map.class);
            if (null != attPeriodObj && null != attPeriodObj.get("id")){
                // Long.parseLong throws NumberFormatException for a non-numeric id, which surfaces
                // as a WTCException from the map-based execute.
                req.setAttPeriodId(Long.parseLong(attPeriodObj.get("id").toString()));
            }
        }
        Object genRule = map.get("attgenerateruleId");
        if(null!= genRule && WTCStringUtils.isNotEmpty(genRule.toString())){
            Map<String,Object> genRuleObj = JSONObject.parseObject(genRule.toString(), Map.class);
            if (null != genRuleObj && null != genRuleObj.get("id")){
                req.setGenRuleId(Long.parseLong(genRuleObj.get("id").toString()));
            }
        }
        Object orgIdInfo = map.get("orgid");
        if(null!= orgIdInfo && WTCStringUtils.isNotEmpty(orgIdInfo.toString())){
            Map<String,Object> orgIdMap = JSONObject.parseObject(orgIdInfo.toString(), Map.class);
            if (null != orgIdMap && null != orgIdMap.get("id")){
                req.setOrg(Long.parseLong(orgIdMap.get("id").toString()));
            }
        }

        return req;
    }


    /**
     * Writes the same keys that buildReqParam reads, plus extParams, but as Java values (lists and
     * Longs) rather than JSON strings. A new map replaces the previous one on every call.
     */
    private void init(AttSumTaskReq req){
        paramMap = Maps.newHashMapWithExpectedSize(16);
        paramMap.put("ADMIN_ORG_ID_LIST", req.getAdminOrgIds());
        paramMap.put("EXCLUDE_FILE_LIST", req.getExtantFileBoIds());
        paramMap.put("attperiodId", req.getAttPeriodId());
        paramMap.put("attgenerateruleId", req.getGenRuleId());
        paramMap.put("personentity", req.getAttFileBoIds());
        paramMap.put("orgid",req.getOrg());
        paramMap.put("extParams", req.getExtParams());
    }

    /**
     * Never throws: a KDException becomes a failed response carrying its message, and any other
     * exception becomes ERROR_CODE_000.
     */
    public DispatchTaskResp execute(AttSumTaskReq req){
        try {
            init(req);
            // Uses the thread's current RequestContext, not one passed in by a caller.
            DispatchTaskResp genTaskResp = super.executeRetTaskId(RequestContext.get(), paramMap);
            log.info("TieTaskGenerator_execute_result_{}", genTaskResp);
            return genTaskResp;
        }catch (KDException e){
            log.warn("TieTaskGenerator.execute.error", e);
            return new GenTaskRespImpl(e.getMessage());
        }catch (Exception e){
            log.warn("TieTaskGenerator.execute.error", e);
            return new GenTaskRespImpl(GenTaskErrorCode.ERROR_CODE_000);
        }
    }

    @Override
    protected DispatchTaskResp beforeGenTask(RequestContext requestContext, Map<String, Object> map) {
        // Checks run in order, period before rule. A null or zero period id, or a null from
        // getAttPeriodDy, gives ERROR_CODE_001. The same pair of checks on the rule gives
        // ERROR_CODE_002. Passing both returns a success response whose taskId is 0.
        Long attPeriod = getAttPeriod(map);
        if(null == attPeriod || 0L == attPeriod){
            return new GenTaskRespImpl(GenTaskErrorCode.ERROR_CODE_001);
        }
        if(null == getAttPeriodDy(map)){
            return new GenTaskRespImpl(GenTaskErrorCode.ERROR_CODE_001);
        }
        Long attGenRule = getAttGenRule(map);
        if(null == attGenRule || 0L == attGenRule){
            return new GenTaskRespImpl(GenTaskErrorCode.ERROR_CODE_002);
        }
        if(null == getGenRuleDy(map)){
            return new GenTaskRespImpl(GenTaskErrorCode.ERROR_CODE_002);
        }
        return new GenTaskRespImpl();
    }

    @Override
    protected String getClassName() {
        // Returns the runtime class name, so a subclass reports its own name rather than this one.
        return this.getClass().getName();
    }
}
