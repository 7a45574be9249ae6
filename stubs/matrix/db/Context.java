// Stand-in for the platform kernel's session (matrix.db.Context): the user, the security context
// (a role such as VPLMCreator.Company.Standard, whose last part is the project), the locale and
// the transaction, whose undo log puts back on abort what changed since start.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;

public class Context
{
	private final String user;
	private final String role;
	private Locale locale = Locale.getDefault();
	private List<Runnable> undo = null;

	/** Opens a session for a Person of the store. */
	public Context(String user, String role) throws MatrixException
	{
		if (null == user || !Kernel.isPerson(user))
			throw new MatrixException("Error: no person '" + user + "'");
		this.user = user;
		this.role = null == role ? "" : role;
	}

	public String getUser()
	{
		return user;
	}

	public String getRole()
	{
		return role;
	}

	String getProject()
	{
		return role.substring(role.lastIndexOf('.') + 1);
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public void start(boolean update)
	{
		undo = new ArrayList<>();
	}

	public void commit()
	{
		undo = null;
	}

	public void abort()
	{
		synchronized (Kernel.class)
		{
			for (int i = null == undo ? -1 : undo.size() - 1; i >= 0; i--)
				undo.get(i).run();
		}
		undo = null;
	}

	public boolean isTransactionActive()
	{
		return null != undo;
	}

	/** Ends the session; a transaction still open is aborted. */
	public void shutdown() throws MatrixException
	{
		abort();
	}

	/** Called by the store before it changes a value, so that abort can put it back. */
	void changed(Map<String, String> entity, String key)
	{
		if (null != undo)
		{
			String old = entity.get(key);
			undo.add(() -> {
				if (null == old)
					entity.remove(key);
				else
					entity.put(key, old);
			});
		}
	}
}
