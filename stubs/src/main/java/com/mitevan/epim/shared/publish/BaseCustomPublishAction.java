// Stand-in for the host product's class of this name: only the members the services code uses.
package com.mitevan.epim.shared.publish;

import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseCustomPublishAction {
	public abstract long processPublishedData(Writer writer);

	public abstract long processPublishedData(String tableName);

	public Set getColumnNamesToBeRemovedFromCSVFile() { return new HashSet(); }

	public void writeLog(String message) { System.out.println(message); }
}
