/*
 * Stand-in for jtpl's net.sf.jtpl.Template, which Maven Central does not serve. It holds only the
 * calls this app makes: Template(String source), assign, parse and out.
 *
 * Blocks are marked <!-- BEGIN: name --> ... <!-- END: name -->, variables {NAME}. parse("main.a.b")
 * renders block b with the current variables and the parsed output of its child blocks, appends
 * that to b's output and clears its children's. out() returns main's output. A variable never
 * assigned, or assigned null, renders empty.
 */
package net.sf.jtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
	private static final Pattern MARK = Pattern.compile("<!--\\s*(BEGIN|END):\\s*([\\w-]+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Z][A-Z0-9_]*)\\}");

	private static class Block {
		/** Text pieces (String) and child blocks (Block), in source order. */
		final List<Object> parts = new ArrayList<Object>();
		final List<Block> children = new ArrayList<Block>();
		final StringBuilder output = new StringBuilder();
	}

	private final Map<String, Block> blocks = new HashMap<String, Block>();
	private final Map<String, String> variables = new HashMap<String, String>();

	public Template(String source) {
		Block root = new Block();
		List<Block> open = new ArrayList<Block>();
		List<String> names = new ArrayList<String>();
		open.add(root);
		Matcher m = MARK.matcher(source);
		int last = 0;
		while (m.find()) {
			Block current = open.get(open.size() - 1);
			current.parts.add(source.substring(last, m.start()));
			last = m.end();
			if (m.group(1).equals("BEGIN")) {
				Block child = new Block();
				current.parts.add(child);
				current.children.add(child);
				open.add(child);
				names.add(m.group(2));
				blocks.put(join(names), child);
			} else if (open.size() > 1) {
				open.remove(open.size() - 1);
				names.remove(names.size() - 1);
			}
		}
		open.get(open.size() - 1).parts.add(source.substring(last));
	}

	private static String join(List<String> names) {
		StringBuilder path = new StringBuilder();
		for (String name : names) {
			if (path.length() > 0) {
				path.append('.');
			}
			path.append(name);
		}
		return path.toString();
	}

	public void assign(String name, String value) {
		variables.put(name, value);
	}

	public void parse(String blockPath) {
		Block block = blocks.get(blockPath);
		if (block == null) {
			throw new IllegalArgumentException("No block " + blockPath);
		}
		for (Object part : block.parts) {
			if (part instanceof Block) {
				block.output.append(((Block) part).output);
			} else {
				Matcher m = VARIABLE.matcher((String) part);
				StringBuffer text = new StringBuffer();
				while (m.find()) {
					String value = variables.get(m.group(1));
					m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value));
				}
				m.appendTail(text);
				block.output.append(text);
			}
		}
		for (Block child : block.children) {
			child.output.setLength(0);
		}
	}

	public String out() {
		Block main = blocks.get("main");
		return main == null ? "" : main.output.toString();
	}
}
