// Stand-in for the host product's start: loads the plug-in class named on the command line, calls it as the host does with the values
// given there and prints what comes back. The host's HTTP endpoints are served while the plug-in runs (kind serve: only them).
package stubs;

import bsh.NameSpace;
import com.mitevan.apps.agents.bic.Work;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.publish.BaseCustomPublishAction;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.validation.BaseCustomPreSaveValidationAction;
import com.mitevan.epim.shared.validation.BaseCustomValidationAction;
import com.mitevan.epim.webservice.SearchCondition;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.hibernate.Session;

public final class Host {
	private static final String USAGE = "usage: stubs.Host bic <class> [workItemId] [input_x=..|output_x=..|property=..]... | bsh <class> <method> [property=..]..."
			+ " | validate <class> <repository> <itemId> <attrName> [ruleProperty=..]... | presave <class> <repository> <itemId> <attrName> [attribute=newValue]..."
			+ " | function <class> <repository> <itemId> <action> | publish <class> <tableName> | serve";

	private Host() {}

	public static void main(String[] args) throws Exception {
		if (args.length == 1 && args[0].equals("serve")) {
			serve();
			System.out.println("serving the host's HTTP endpoints; stop with Ctrl-C");
			Thread.currentThread().join();
		}
		try {
			System.out.print(run(args));
		} catch (Exception e) {
			System.out.println("error: " + e);
			System.exit(1);
		}
		System.exit(0);
	}

	/** Runs one plug-in as the host does; returns what the host prints. */
	public static String run(String... args) throws Exception {
		if (args.length < 2 || args.length < Map.of("bsh", 3, "validate", 5, "presave", 5, "function", 5, "publish", 3).getOrDefault(args[0], 2)) {
			throw new IllegalArgumentException(USAGE);
		}
		serve();
		String kind = args[0];
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String arg : args) {
			int eq = -1; // the first "=" outside parentheses: a rule property's name may hold some, as "compareOperator (<, <=, =)"
			for (int i = 0, depth = 0; i < arg.length() && eq < 0; i++) {
				if (arg.charAt(i) == '=' && depth == 0) eq = i;
				depth += arg.charAt(i) == '(' ? 1 : arg.charAt(i) == ')' ? -1 : 0;
			}
			if (eq > 0) values.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		Map<Object, Object> out = new LinkedHashMap<Object, Object>();
		switch (kind) {
		case "bic":
			out.putAll(bic(args, values));
			break;
		case "bsh":
			NameSpace nameSpace = new NameSpace((NameSpace) null, "global");
			for (Map.Entry<String, String> e : values.entrySet()) nameSpace.setVariable(e.getKey().replace('.', '_'), e.getValue(), false);
			out.putAll(new TreeMap<Object, Object>((Map<?, ?>) call(plugIn(args[1]), args[2], NameSpace.class, nameSpace)));
			break;
		case "validate": {
			CustomRepositoryItem item = item(args[2], args[3]);
			StringBuffer errMsg = new StringBuffer();
			out.put("valid", ((BaseCustomValidationAction) plugIn(args[1])).validate(args[4], item.getDataByFormatAttrName(args[4]), item, new HashMap<String, String>(values), errMsg));
			out.put("message", errMsg);
			break;
		}
		case "presave": {
			CustomRepositoryItem item = item(args[2], args[3]);
			List<RepositoryItemDiff> diffs = new ArrayList<RepositoryItemDiff>();
			for (Map.Entry<String, String> e : values.entrySet()) {
				RepositoryItemDiff diff = new RepositoryItemDiff();
				diff.setName(EpimCustomHelper.systemName(item.getMasterDetailObject(), e.getKey()));
				diff.setOldValue(item.getDataByFormatAttrName(e.getKey()));
				diff.setNewValue(e.getValue());
				diffs.add(diff);
				item.getItemMap().put(diff.getName(), new CustomFormatAttrValue(e.getKey(), e.getValue()));
			}
			item.setPreSaveDiffList(diffs);
			StringBuffer errMsg = new StringBuffer();
			try (Connection conn = DataAccessHelper.getCurrentConnection(); Session session = DataAccessHelper.openSession()) {
				conn.setAutoCommit(false);
				for (Map.Entry<String, CustomFormatAttrValue> e : ((BaseCustomPreSaveValidationAction) plugIn(args[1]))
						.validate(args[4], item.getDataByFormatAttrName(args[4]), item, new HashMap<String, String>(), errMsg, session, conn).entrySet()) {
					out.put(e.getKey(), e.getValue().getValue());
				}
				conn.commit();
			}
			out.put("message", errMsg);
			break;
		}
		case "function": {
			CustomRepositoryItem item = item(args[2], args[3]);
			try (Connection conn = DataAccessHelper.getCurrentConnection(); Session session = DataAccessHelper.openSession()) {
				conn.setAutoCommit(false);
				((BaseExternalFunction) plugIn(args[1])).doWork(args[2], item.getItemId(), Integer.parseInt(args[4]), item, new ArrayList<RepositoryItemDiff>(), session, conn);
				conn.commit();
			}
			for (BformatAttr attr : new TreeMap<Long, BformatAttr>(item.getFormatAttrHash()).values()) out.put(attr.getName(), item.getDataByFormatAttrName(attr.getName()));
			break;
		}
		case "publish":
			out.put("result", ((BaseCustomPublishAction) plugIn(args[1])).processPublishedData(args[2]));
			break;
		default:
			throw new IllegalArgumentException(USAGE);
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<Object, Object> e : out.entrySet()) text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return text.toString();
	}

	/** A callout activity through the project's callout driver: on work item workItemId of the epx database, or on the values given. */
	private static Map<String, Object> bic(String[] args, Map<String, String> values) throws Exception {
		Work work;
		if (args.length > 2 && args[2].indexOf('=') < 0) {
			work = new Work(args[2]);
			if (!args[1].equals(work.getActivity().getProperty("calloutBicClass"))) {
				throw new IllegalArgumentException("The activity of work item " + args[2] + " runs " + work.getActivity().getProperty("calloutBicClass"));
			}
		} else {
			Map<String, String> properties = new LinkedHashMap<String, String>(), activityProperties = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> e : values.entrySet()) {
				(e.getKey().startsWith("input_") || e.getKey().startsWith("output_") ? activityProperties : properties).put(e.getKey(), e.getValue());
			}
			activityProperties.put("calloutBicClass", args[1]);
			work = new Work("0", properties, activityProperties);
		}
		call(plugIn("com.mitevan.services.calloutbic.CalloutBicDriver"), "processWork", Work.class, work);
		work.save();
		return work.getWorkItem().getTable();
	}

	private static Object call(Object target, String method, Class<?> type, Object arg) throws Exception {
		try {
			return target.getClass().getMethod(method, type).invoke(target, arg);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private static Object plugIn(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** The item of the repository's table, as the host hands it to validations and triggers. */
	private static CustomRepositoryItem item(String repositoryName, String itemId) {
		Bsession bsession = EpimCustomHelper.getAdminBsession();
		MasterRepositoryObject repository = EpimCustomHelper.getMasterRepositoryObjectByName(repositoryName, bsession);
		if (repository == null) throw new IllegalArgumentException("No repository " + repositoryName);
		List<?> items = EpimCustomHelper.searchRepositoryItemList(repository, new SearchCondition[] { new SearchCondition("item_id", "=", itemId, "", false) },
				true, null, null, bsession).getItems();
		if (items.isEmpty()) throw new IllegalArgumentException("No item " + itemId + " in " + repositoryName);
		return (CustomRepositoryItem) items.get(0);
	}

	private static void serve() throws IOException {
		try {
			HostHttpServer.start();
		} catch (BindException e) {
			System.err.println("Host: port " + HostDb.config("http.port", "80") + " in use: the host's HTTP endpoints are served there");
		}
	}
}
