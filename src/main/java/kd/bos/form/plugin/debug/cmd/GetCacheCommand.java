/*
 * Reads cache contents for a debug console command and returns them as text or JSON. The
 * constructor parses the arguments at once, through initCmd and checkCmd, into the fields below,
 * so exec only dispatches on the command parameter to one reader. The readers cover metadata
 * fetched through a BOS service call, app info, app-scoped caches, a distributed sessionless
 * cache, a local memory cache and the domain-model cache. getCacheTypes and getDataCache share the
 * context's variable map: listed keys are saved under numbered names, and a later -d command can
 * refer to them with a leading colon.
 */
package kd.bos.form.plugin.debug.cmd;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.metadata.domainmodel.define.DomainModelTypeFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 查看缓存数据
 */
public class GetCacheCommand extends DebugCommand {

	// 命令字符令牌
	private static String[] cmdtoken = new String[] { "m", "am", "ad", "d", "k", "t", "ld", "domain" };
	// 元数据类型字符令牌
	private static String[] metaTypeToken = new String[] { "formconfig", "rootcontrol", "dt", "operate", "entityrule" };

	// 元数据类型调用方法映射表
	private Map<String, String> metaTypeMap;

	/**
	 * Whole trimmed argument string after the command token; getCacheTypes also uses it as the
	 * prefix for the variable names it saves.
	 */
	private String cacheParameter;
	private String appId;
	private String metaType;// 元数据类型
	private String metaNumber;// 元数据编码

	private String cacheKey;
	private String tableName;
	/**
	 * Page of base-table names filled only by "-k $allbase n"; getCacheTypes walks it instead of
	 * tableName.
	 */
	private List<String> subParas = new ArrayList<String>();

	/**
	 * Region and key for -d; either may be ":name", which is replaced from the variable map at
	 * exec time.
	 */
	private String regionKey;
	private String key;

	/**
	 * Parsing happens here, so a malformed command fails on construction with a KDException and
	 * never reaches exec.
	 */
	public GetCacheCommand(DebugCommandContext ctx, String[] cmdStrings) {
		super(ctx);
		// 1.初始化和检查命令
		initCmd(cmdStrings);
	}

	/**
	 * "?" returns the help lines as a JSON array; each other token is matched by its position in
	 * cmdtoken.
	 */
	@Override
	public String exec() {
		// 2.执行命令
		if ("?".equals(this.getCmdParam())) {
			List<String> list = new ArrayList<>(16);
			list.add("getcache -m appid type number | -am appid | -d regionkey key | -ad appid cachekey | -k entitynumber");
			list.add(ResManager.loadKDString("-m    取元数据缓存", "GetCacheCommand_0", "bos-form-business", new Object[0]));
			list.add(ResManager.loadKDString("-am   取应用元数据缓存", "GetCacheCommand_1", "bos-form-business", new Object[0]));
			list.add(ResManager.loadKDString("-d    取数据缓存", "GetCacheCommand_2", "bos-form-business", new Object[0]));
			list.add(ResManager.loadKDString("-ad   取应用数据缓存", "GetCacheCommand_3", "bos-form-business", new Object[0]));
			list.add(ResManager.loadKDString("-k    取实体数据缓存regionkey", "GetCacheCommand_4", "bos-form-business", new Object[0]));
			list.add(ResManager.loadKDString("type  元数据类型，包括：formconfig | rootcontrol | dt | operate | entityrule",
					"GetCacheCommand_5", "bos-form-business", new Object[0]));
			list.add(ResManager.loadKDString("key   缓存key，通常是数据的内码", "GetCacheCommand_6", "bos-form-business", new Object[0]));
			list.add(ResManager.loadKDString("regionkey  缓存regionkey 可以从-k命令获得", "GetCacheCommand_7", "bos-form-business", new Object[0]));
			list.add(ResManager.loadKDString("cachekey   应用缓存存储的key，通常是使用者自己定义", "GetCacheCommand_8", "bos-form-business", new Object[0]));
			return SerializationUtils.toJsonString(list);
		}
		// The cmdtoken indexes here must follow the array order: "k" and "t" both list keys, and
		// "ld" reads the local cache.
		if (this.getCmdParam().equals(cmdtoken[0])) {
			// 取元数据
			return getMetaCache();
		} else if (this.getCmdParam().equals(cmdtoken[1])) {
			// 取应用元数据 am
			return getAppMetaCache();
		} else if (this.getCmdParam().equals(cmdtoken[2])) {
			// 取数据 ad
			return getAppDataCache();
		} else if (this.getCmdParam().equals(cmdtoken[3])) {
			// 取数据 -d regionkey key | regionkey:key
			return getDataCache();
		} else if (this.getCmdParam().equals(cmdtoken[4])) {
			// 根据EntityNumber取表名
			return getCacheTypes();
		} else if (this.getCmdParam().equals(cmdtoken[5])) {
			// 获取表缓存
			return getCacheTypes();
		} else if (this.getCmdParam().equals(cmdtoken[6])) {
			// 取数据 - cachekey : 本地缓存key
			return getLocalDataCache();
		} else if (this.getCmdParam().equals(cmdtoken[7])) {
			return getDomainModelByRedisCache();
		}

		return "debug command does not match";
	}

	// 取元数据缓存
	private String getMetaCache() {
		// checkCmd has already rejected unknown types, so for -m the method name is always one of
		// the five mapped values.
		String method = metaTypeMap.get(this.metaType);
		// When three arguments supplied an app id, the metadata is read from that app's local
		// cache; with two, the shared "bos" service reads the distributed copy.
		if (StringUtils.isNotBlank(appId)) {
			// 取本地缓存的元数据
			String str = getMetaByLocalCache(appId, metaNumber, method);
			return String.format("getMetaByLocalCache: appName:%s, meta:%s", appId, str);
		}
		// 取远程缓存的元数据
		String str = getMetaByRedisCache(appId, metaNumber, method);
		return String.format("getMetaByRedisCache: appName:%s, meta:%s", appId, str);
	}

	// 获取应用元数据缓存
	private String getAppMetaCache() {
		AppInfo app = AppMetadataCache.getAppInfo(this.appId);

		return SerializationUtils.toJsonString(app);
	}

	// 获取应用缓存
	private String getAppDataCache() {
		return getAppCache(this.appId, cacheKey);
	}

	/**
	 * Lists cache keys; with a "$allbase" argument it reads one region per base table, otherwise
	 * the single region named by getRootType.
	 */
	private String getCacheTypes() {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
				new DistributeCacheHAPolicy());
		Set<Object> subTypes = new LinkedHashSet<>();
		if (cacheParameter.startsWith("$allbase")) {
			if (subParas.isEmpty()) {
				subTypes.add(String.format(ResManager.loadKDString(" : %s无记录。", "GetCacheCommand_10", "bos-form-business", new Object[0]), cacheParameter));
			} else {
				RequestContext context = RequestContext.get();
				for (String tab : subParas) {
					// The region name is account id, a dot and the lower-cased table name, the
					// same form getRootType builds; tables with no keys are left out of the
					// result.
					Set<String> keySet = cache.getAll(context.getAccountId() + "." + tab.toLowerCase()).keySet();
					if (!keySet.isEmpty()) {
						Map<String, Object> map = new LinkedHashMap<>();
						map.put("count", keySet.size());
						map.put(tab, keySet);
						subTypes.add(map);
					}
				}
			}
		} else {
			// A LinkedHashSet keeps the cache's key order, so the numbering below follows it.
			subTypes.addAll(cache.getAll(getRootType()).keySet());
			Map<String, String> varMap = getContext().getVarExprMap();
			int i = 0;
			for (Object tp : subTypes) {
				// For example, with the argument "t_a" and keys k1 and k2, the variables t_a0=k1
				// and t_a1=k2 are stored; "-d region :t_a1" can then read k1's neighbour k2.
				varMap.put(cacheParameter + i, tp.toString());
				i++;
			}
		}
		return "::" + SerializationUtils.toJsonString(subTypes);
	}

	private String getDataCache() {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
				new DistributeCacheHAPolicy());
		Map<String, String> varMap = getContext().getVarExprMap();
		// A key starting with ":all" returns every entry in the region, and the region is used
		// exactly as typed, with no variable lookup.
		if (key.startsWith(":all")) {
			return SerializationUtils.toJsonString(cache.getAll(this.regionKey));
		} else {
			if (key.startsWith(":")) {
				// A leading colon names a variable saved by an earlier listing; the stored value
				// is trimmed before use, and a name never saved is a command error.
				if (!varMap.containsKey(key.substring(1))) {
					throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
				}
				key = varMap.get(key.substring(1)).trim();
			}
			if (regionKey.startsWith(":")) {
				if (!varMap.containsKey(regionKey.substring(1))) {
					throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
				}
				regionKey = varMap.get(regionKey.substring(1)).trim();
			}
			return cache.get(regionKey, key);
		}
	}

	private String getLocalDataCache() {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(3600);
		info.setMaxMemSize(300);
		// The local cache is scoped by account id and the "bd" name, with a timeout of 3600 and a
		// memory size of 300 passed through CacheConfigInfo.
		LocalMemoryCache rootCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "bd", info);
		Map<String, Object[]> cacheData = (Map<String, Object[]>) rootCache.get(cacheKey);
		return SerializationUtils.toJsonString(cacheData);
	}

	@Override
	protected void initCmd(String[] cmdStrings) {
		// checkCmd reads getCmdParam, so the base parsing must run first; metaTypeMap is filled
		// afterwards because only exec uses it.
		super.initCmd(cmdStrings);

		this.checkCmd(cmdStrings);

		metaTypeMap = new HashMap<String, String>();
		metaTypeMap.put("formconfig", "getFormConfig");
		metaTypeMap.put("rootcontrol", "getRootControl");
		metaTypeMap.put("dt", "getDataEntityType");
		metaTypeMap.put("operate", "getDataEntityOperate");
		metaTypeMap.put("entityrule", "getAllEntityRules");
	}

	private void checkCmd(String[] cmdStrings) {
		// "?" needs no further arguments, so it returns before cmdStrings[2] is read.
		if (cmdStrings.length < 2) {
			throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
		}
		if (this.getCmdParam().equals("?")) {
			return;
		}

		// 获取参数
		this.cacheParameter = cmdStrings.length > 2 ? cmdStrings[2].trim() : "";
		if (StringUtils.isBlank(cacheParameter)) {
			throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
		}

		// Splitting on single spaces and dropping blanks lets repeated spaces between arguments
		// pass.
		String[] tmpStrs = cacheParameter.split(" ");
		List<String> strList = new ArrayList<String>();
		for (String str : tmpStrs) {
			if (StringUtils.isNotBlank(str)) {
				strList.add(str);
			}
		}

		if (this.getCmdParam().equals(cmdtoken[0])) {
			// Two arguments give type and number; three put an app id in front, which makes
			// getMetaCache use the local-cache path.
			if (strList.size() == 2) {
				this.metaType = strList.get(0);
				this.metaNumber = strList.get(1);
			} else if (strList.size() == 3) {
				this.appId = strList.get(0);
				this.metaType = strList.get(1);
				this.metaNumber = strList.get(2);
			} else {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}

			// checkMetaType throws itself on an unknown type, so the throw here is a second guard.
			if (!this.checkMetaType()) {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}
		} else if (this.getCmdParam().equals(cmdtoken[1])) {
			// 应用名称
			if (strList.size() != 1) {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}
			this.appId = strList.get(0);
		} else if (this.getCmdParam().equals(cmdtoken[2])) {
			// 应用名称 cachekey
			if (strList.size() != 2) {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}
			this.appId = strList.get(0);
			this.cacheKey = strList.get(1);
		} else if (this.getCmdParam().equals(cmdtoken[3])) {
			// regionkey key
			if (strList.size() == 1) {
				// A single "region:key" argument is split on colons, and one surrounding quote is
				// removed from each side of each part; "\"r\":\"k\"" gives r and k.
				String[] cachetmpkeys = strList.get(0).split(":");
				List<String> dataCacheParmList = new ArrayList<>();
				for (String str : cachetmpkeys) {
					if (StringUtils.isNotBlank(str) && str.startsWith("\"")) {
						str = str.substring(1);
					}
					if (StringUtils.isNotBlank(str) && str.endsWith("\"")) {
						str = str.substring(0, str.length() - 1);
					}
					if (StringUtils.isNotBlank(str)) {
						dataCacheParmList.add(str);
					}
				}
				// Blank parts are dropped before this count, so "r::x" also gives r and x; a colon
				// variable reference therefore only works in the two-argument form.
				if (dataCacheParmList.size() != 2) {
					throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
				}
				this.regionKey = dataCacheParmList.get(0);
				this.key = dataCacheParmList.get(1);
			} else if (strList.size() == 2) {
				this.regionKey = strList.get(0);
				this.key = strList.get(1);
			} else {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}
		} else if (this.getCmdParam().equals(cmdtoken[4])) {
			// EntityNumber
			if (strList.size() == 1) {
				String entityNumber = strList.get(0);
				// The table name comes from the entity's alias; for an unknown entity tableName
				// stays unset.
				IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
				if (dt != null)
					this.tableName = dt.getAlias();
			} else if (strList.size() == 2) {
				String firstArg = strList.get(0);
				if (!"$allbase".equals(firstArg)) {
					throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
				}
				List<String> tabNameList = new ArrayList<>();
				// Collects every distinct non-blank table of base-form entities from the metadata
				// database, in the order the query returns them.
				DB.query(DBRoute.meta, "select distinct ftablename from T_META_MAINENTITYINFO where fmodeltype = 'BaseFormModel'", new ResultSetHandler<String>() {
					@Override
					public String handle(ResultSet rs) throws Exception {
						while (rs.next()) {
							String name = rs.getString(1);
							if (StringUtils.isNotBlank(name)) {
								tabNameList.add(name);
							}
						}
						return null;
					}
				});
				int page;
				String pageArg = strList.get(1);
				if (StringUtils.isBlank(pageArg))
					page = 1;
				else {
					// The page is one-based on input; a non-numeric value makes Integer.parseInt
					// throw NumberFormatException.
					page = Integer.parseInt(pageArg) - 1;
				}
				int size = tabNameList.size();
				if (page < 0)
					page = 0;
				if (size > (page + 1) * 1000) {
					// Each page holds at most 1000 names; "$allbase 2" becomes page 1 and takes
					// indexes 1000 to 1999, or up to the list's end.
					size = (page + 1) * 1000;
				}
				// 每页最多取1000个表名
				for (int i = page * 1000; i < size; i++)
					subParas.add(tabNameList.get(i));
			} else {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}
		} else if (this.getCmdParam().equals(cmdtoken[5])) {
			if (strList.size() == 1) {
				// Only a name without a dot is taken as a table name.
				if (!strList.get(0).contains("."))
					this.tableName = strList.get(0);
			} else if (strList.size() != 2) {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}
		} else if (this.getCmdParam().equals(cmdtoken[6])) {
			// 本地缓存key
			if (strList.size() != 1) {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}
			this.cacheKey = strList.get(0);
		} else if (this.getCmdParam().equals(cmdtoken[7])) {
			// 元数据
			if (strList.size() != 1) {
				throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
			}
			this.metaType = strList.get(0);
		}

		// Unknown tokens pass through the parsing above untouched and are rejected only here,
		// after the argument string has been checked as non-blank.
		boolean isMatch = false;

		for (String str : cmdtoken) {
			if (str.equals(this.getCmdParam())) {
				isMatch = true;
				break;
			}
		}

		if (!isMatch) {
			throw new KDException(BosErrorCode.bOS, new Object[] { "debug command does not match." });
		}
	}

	/**
	 * Returns true or throws; it never returns false.
	 */
	private boolean checkMetaType() {
		boolean isMatch = false;

		for (String str : metaTypeToken) {
			if (str.equals(this.metaType)) {
				isMatch = true;
				break;
			}
		}

		if (!isMatch) {
			throw new KDException(BosErrorCode.bOS, new Object[] { "debug command does not match." });
		}

		return isMatch;
	}

	// 取元数据缓存
	private String getMetaByLocalCache(String appId, String number, String methodName) {
		Instance.getAppName();
		// Dispatches to DebugMetadataService in the named app, passing the cache method name and
		// the number wrapped in a one-element array; the reply is cast to String.
		return (String) DispatchServiceHelper.invokeBOSService(appId, "DebugMetadataService", "getMetaByLocalCache",
				new Object[] { methodName, new String[] { number } });
	}

	private String getMetaByRedisCache(String appId, String number, String methodName) {
		Instance.getAppName();
		// Always calls the "bos" app, whatever appId was passed.
		return (String) DispatchServiceHelper.invokeBOSService("bos", "DebugMetadataService", "getMetaByRedisCache",
				new Object[] { methodName, new String[] { number } });
	}

	// 获取应用缓存
	private String getAppCache(String appKey, String cacheparam) {
		// Reads the value from the app-scoped cache as a String; AppCache.get selects the cache by
		// app key.
		return AppCache.get(appKey).get(cacheparam, String.class);
	}

	private String getDomainModelByRedisCache() {
		String modelType = this.metaType;
		String locale = Lang.get().getLocale().toString();
		// The cache key depends on the current locale, so the same model type can give different
		// entries under different languages.
		String domainCacheKey = DomainModelTypeFactory.getEntityRedisCacheKey(locale);
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("domainmodel", new DistributeCacheHAPolicy());
		// The model type taken from the argument is the field within that key; the key is prefixed
		// to the reply, and a missing entry appears as the text "null" through string
		// concatenation.
		return domainCacheKey + cache.get(domainCacheKey, modelType);
	}

	private String getRootType() {
		RequestContext context = RequestContext.get();
		// Builds the account-scoped region name, for example account "100" and table "T_A" give
		// "100.t_a". Without a table name (an unknown entity, or -t with a dotted name or two
		// arguments) the command is an error.
		if (tableName == null) {
			throw new KDException(BosErrorCode.bOS, new Object[] { "debug command error." });
		}
		return context.getAccountId() + "." + tableName.toLowerCase();
	}
}
