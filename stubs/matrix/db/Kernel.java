// Stand-in for the platform's database kernel: an in-memory store of business objects and
// connections, loaded from one JSON data file, read through select expressions and changed only by
// the MQL commands below. Data file: {"types": {type: parent type}, "objects": [...],
// "connections": [...]}, each entry a flat object of basics ("id", "type", "name", "current",
// "project", "reserved", "reservedby", "branch", connections "from" and "to", ...) with its
// "attributes".
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public final class Kernel
{
	private static final Map<String, String> PARENT_TYPES = new HashMap<>();
	private static final Map<String, Map<String, String>> OBJECTS = new LinkedHashMap<>();
	private static final Map<String, Map<String, String>> CONNECTIONS = new LinkedHashMap<>();
	private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");

	private Kernel()
	{
	}

	/** Replaces the whole store with the content of a data file. */
	public static synchronized void load(Path file) throws IOException
	{
		try (JsonReader reader = Json.createReader(Files.newBufferedReader(file)))
		{
			JsonObject data = reader.readObject();
			PARENT_TYPES.clear();
			OBJECTS.clear();
			CONNECTIONS.clear();
			data.getJsonObject("types").forEach((type, parent) -> PARENT_TYPES.put(type, text(parent)));
			read(data.getJsonArray("objects"), OBJECTS);
			read(data.getJsonArray("connections"), CONNECTIONS);
		}
	}

	private static void read(JsonArray entries, Map<String, Map<String, String>> into)
	{
		for (JsonObject entry : entries.getValuesAs(JsonObject.class))
		{
			Map<String, String> entity = new HashMap<>();
			entry.forEach((key, value) -> {
				if (key.equals("attributes"))
					value.asJsonObject().forEach((name, attr) -> entity.put("attribute[" + name + "]", text(attr)));
				else
					entity.put(key, text(value));
			});
			into.put(entity.get("id"), entity);
		}
	}

	private static String text(JsonValue value)
	{
		return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
	}

	public static synchronized boolean isPerson(String name)
	{
		return OBJECTS.values().stream().anyMatch(o -> "Person".equals(o.get("type")) && name.equals(o.get("name")));
	}

	public static synchronized boolean isObject(String id)
	{
		return OBJECTS.containsKey(id);
	}

	public static synchronized boolean isConnection(String id)
	{
		return CONNECTIONS.containsKey(id);
	}

	public static synchronized boolean isKindOf(String type, String parentType)
	{
		for (String t = type; t != null; t = PARENT_TYPES.get(t))
			if (t.equals(parentType))
				return true;
		return false;
	}

	/** Read and modify access: refused on RELEASED or OBSOLETE, and on another project than the context's. */
	public static synchronized boolean hasAccess(Context context, String id) throws MatrixException
	{
		return access(context, entity(id));
	}

	private static boolean access(Context context, Map<String, String> entity)
	{
		String current = entity.getOrDefault("current", "");
		String project = entity.getOrDefault("project", "");
		return !current.equals("RELEASED") && !current.equals("OBSOLETE") && (project.isEmpty() || project.equals(context.getProject()));
	}

	private static Map<String, String> entity(String id) throws MatrixException
	{
		Map<String, String> entity = OBJECTS.containsKey(id) ? OBJECTS.get(id) : CONNECTIONS.get(id);
		if (entity == null)
			throw new MatrixException("Error: no business object or connection '" + id + "'");
		return entity;
	}

	/** All values of a select expression on an object or connection; an unknown id throws. */
	public static synchronized List<String> select(Context context, String id, String expression) throws MatrixException
	{
		return select(context, entity(id), expression);
	}

	private static List<String> select(Context context, Map<String, String> entity, String expression)
	{
		List<Map<String, String>> current = List.of(entity);
		List<String> steps = split(expression, '.');
		List<String> values = new ArrayList<>();
		for (int i = 0; i < steps.size(); i++)
		{
			String step = steps.get(i);
			int bracket = step.indexOf('[');
			String name = bracket < 0 ? step : step.substring(0, bracket);
			String arg = bracket < 0 ? null : step.substring(bracket + 1, step.length() - 1);
			if (name.equals("current") && i < steps.size() - 1)
				continue; // current.access[...] asks the object's access in its current state
			List<Map<String, String>> next = new ArrayList<>();
			for (Map<String, String> e : current)
			{
				boolean isConnection = CONNECTIONS.get(e.get("id")) == e;
				// The bracket argument of access is ignored in this stub, so access[read] and
				// access[modify] give the same TRUE or FALSE from the fixed rule; the platform
				// checks the access named in the brackets.
				if (name.equals("access"))
					values.add(access(context, e) ? "TRUE" : "FALSE");
				else if ((name.equals("from") || name.equals("to")) && isConnection)
					next.add(OBJECTS.get(e.get(name)));
				else if (name.equals("from") || name.equals("to"))
				{
					for (Map<String, String> c : CONNECTIONS.values())
						if (e.get("id").equals(c.get(name)) && (arg == null || isKindOf(c.get("type"), arg)))
							next.add(c);
				}
				else if (name.equals("branch"))
				{
					if (OBJECTS.containsKey(e.get("branch")))
						next.add(OBJECTS.get(e.get("branch")));
				}
				else
					values.add(basic(e, step));
			}
			next.removeIf(e -> e == null);
			if (next.isEmpty())
				return values;
			current = next;
		}
		for (Map<String, String> e : current)
			values.add(e.get("id"));
		return values;
	}

	private static String basic(Map<String, String> entity, String name)
	{
		if (name.equals("physicalid") || name.equals("uuid"))
			return entity.get("id");
		if (name.equals("reserved") || name.equals("locked") || name.equals("contentreserved"))
			return entity.getOrDefault(name, "FALSE");
		return entity.getOrDefault(name, "");
	}

	/** Splits on a separator that stands outside brackets. */
	private static List<String> split(String text, char separator)
	{
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		int depth = 0;
		for (char ch : text.trim().toCharArray())
		{
			if (ch == '[')
				depth++;
			else if (ch == ']')
				depth--;
			if (depth == 0 && (ch == separator || (separator == ' ' && Character.isWhitespace(ch))))
			{
				if (part.length() > 0)
					parts.add(part.toString());
				part.setLength(0);
			}
			else
				part.append(ch);
		}
		if (part.length() > 0)
			parts.add(part.toString());
		return parts;
	}

	/**
	 * The connections of an object, one level: getTo those whose "to" end it is, getFrom those whose
	 * "from" end it is. Each entry is {connection id, id of the object at the other end}.
	 */
	public static synchronized List<String[]> related(String id, String relPattern, String typePattern, boolean getTo, boolean getFrom)
	{
		List<String[]> related = new ArrayList<>();
		for (Map<String, String> c : CONNECTIONS.values())
		{
			String other = getTo && id.equals(c.get("to")) ? c.get("from") : getFrom && id.equals(c.get("from")) ? c.get("to") : null;
			if (other != null && matches(c.get("type"), relPattern) && OBJECTS.containsKey(other) && matches(OBJECTS.get(other).get("type"), typePattern))
				related.add(new String[] { c.get("id"), other });
		}
		return related;
	}

	/**
	 * A pattern here is either * or one type name, matched together with its subtypes; the
	 * platform also takes a comma-separated list of types.
	 */
	private static boolean matches(String type, String pattern)
	{
		return pattern.equals("*") || isKindOf(type, pattern);
	}

	/**
	 * Runs one MQL command; $N stands for the N-th argument and is bound as a whole word, never
	 * spliced into the text. Returns what the command prints; a refusal throws with the error, one
	 * line for the command and one for its cause, and changes nothing.
	 */
	public static synchronized String execute(Context context, String command, List<String> args) throws MatrixException
	{
		List<String> words = split(command.trim().replaceAll(";$", ""), ' ');
		List<String> bound = bind(words, args);
		String verb = words.get(0);
		if (verb.equals("temp") && words.size() > 6 && words.get(1).equals("query") && words.get(2).equals("bus"))
			return query(context, bound);
		if (words.size() < 3)
			throw failure(command, "incomplete command");
		String kind = words.get(1);
		Map<String, String> target = kind.equals("connection") ? CONNECTIONS.get(bound.get(2)) : OBJECTS.get(bound.get(2));
		if (target == null)
			throw failure(command, "no " + kind + " '" + bound.get(2) + "'");
		String flag = kind.equals("branch") ? "reserved" : "contentreserved";
		switch (verb)
		{
			case "mod":
				if (words.size() > 3 && words.get(3).equals("reserve"))
					hold(context, command, target, "reserved", option(words, bound, "user", context.getUser()), option(words, bound, "comment", ""));
				else if (words.size() > 3 && words.get(3).equals("unreserve"))
					release(context, command, target, "reserved");
				else
					throw failure(command, "unknown modification");
				return "";
			case "lock":
				hold(context, command, target, "locked", context.getUser(), null);
				return "";
			case "unlock":
				release(context, command, target, "locked");
				return "";
			case "reserve":
				hold(context, command, target, flag, context.getUser(), option(words, bound, "comment", ""));
				return "";
			case "unreserve":
				release(context, command, target, flag);
				return "";
			case "print":
				return print(context, target, words, bound);
			default:
				throw failure(command, "unknown command");
		}
	}

	/** print bus|connection ID select S1 S2 ... [dump SEP] */
	private static String print(Context context, Map<String, String> target, List<String> words, List<String> bound)
	{
		int dump = words.indexOf("dump");
		List<String> selects = bound.subList(words.indexOf("select") + 1, dump < 0 ? bound.size() : dump);
		if (dump < 0)
			return lines(context, target, selects);
		List<String> values = new ArrayList<>();
		for (String select : selects)
			values.addAll(select(context, target, select));
		return String.join(bound.get(dump + 1), values);
	}

	/** Each select on one connection, first value only; an unknown id throws. */
	public static synchronized Map<String, String> printWithBind(Context context, String command, List<String> args, List<String> selects) throws MatrixException
	{
		List<String> bound = bind(split(command, ' '), args);
		if (!isConnection(bound.get(2)))
			throw failure(command, "no connection '" + bound.get(2) + "'");
		return firstValues(context, bound.get(2), selects);
	}

	/** The first value of each select on an object or connection; an unknown id throws. */
	public static synchronized Map<String, String> firstValues(Context context, String id, List<String> selects) throws MatrixException
	{
		Map<String, String> values = new HashMap<>();
		for (String select : selects)
			values.put(select, first(select(context, entity(id), select)));
		return values;
	}

	public static String first(List<String> values)
	{
		return values.isEmpty() ? "" : values.get(0);
	}

	/** temp query bus TYPE NAME REVISION select S1 S2 ... */
	private static String query(Context context, List<String> bound)
	{
		List<String> printed = new ArrayList<>();
		for (Map<String, String> o : OBJECTS.values())
		{
			if (glob(bound.get(3), o.get("type")) && glob(bound.get(4), basic(o, "name")) && glob(bound.get(5), basic(o, "revision")))
			{
				printed.add("business object " + o.get("type") + " " + basic(o, "name") + " " + basic(o, "revision"));
				printed.add(lines(context, o, bound.subList(bound.indexOf("select") + 1, bound.size())));
			}
		}
		return String.join("\n", printed);
	}

	private static String lines(Context context, Map<String, String> target, List<String> selects)
	{
		List<String> lines = new ArrayList<>();
		for (String select : selects)
			for (String value : select(context, target, select))
				lines.add("    " + select + " = " + value);
		return String.join("\n", lines);
	}

	private static boolean glob(String pattern, String value)
	{
		// Only * is a wildcard in this stub; the platform's query patterns also take
		// comma-separated lists.
		return value.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
	}

	private static List<String> bind(List<String> words, List<String> args)
	{
		List<String> bound = new ArrayList<>();
		for (String word : words)
		{
			Matcher m = ARGUMENT.matcher(word);
			bound.add(m.matches() ? args.get(Integer.parseInt(m.group(1)) - 1) : word);
		}
		return bound;
	}

	private static String option(List<String> words, List<String> bound, String keyword, String otherwise)
	{
		int at = words.indexOf(keyword);
		return at < 0 ? otherwise : bound.get(at + 1);
	}

	private static void hold(Context context, String command, Map<String, String> target, String flag, String user, String comment) throws MatrixException
	{
		checkChange(context, command, target, flag);
		set(context, target, flag, "TRUE");
		set(context, target, holderKey(flag), user);
		if (comment != null)
			set(context, target, flag + "comment", comment);
	}

	private static void release(Context context, String command, Map<String, String> target, String flag) throws MatrixException
	{
		checkChange(context, command, target, flag);
		set(context, target, flag, "FALSE");
		set(context, target, holderKey(flag), "");
		if (!flag.equals("locked"))
			set(context, target, flag + "comment", "");
	}

	/** What another user holds, or what the user has no access to, is not changed. */
	private static void checkChange(Context context, String command, Map<String, String> target, String flag) throws MatrixException
	{
		String holder = basic(target, holderKey(flag));
		if (Boolean.parseBoolean(basic(target, flag)) && !holder.equalsIgnoreCase(context.getUser()))
			throw failure(command, "'" + target.get("id") + "' is held by " + holder);
		if (!access(context, target))
			throw failure(command, "no access to '" + target.get("id") + "'");
	}

	private static String holderKey(String flag)
	{
		return flag.equals("locked") ? "locker" : flag + "by";
	}

	private static void set(Context context, Map<String, String> target, String key, String value)
	{
		context.changed(target, key);
		target.put(key, value);
	}

	private static MatrixException failure(String command, String cause)
	{
		return new MatrixException("Error: '" + command + "' failed.\nError: " + cause);
	}
}
