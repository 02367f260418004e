/*
 * Answers each GET with plain text, writing one line per installed package: the path of that
 * package's publicly readable source file. It uses the PackageManager from the Android Context
 * passed to the constructor.
 */
package net.brinovan.stacks.core.android.service.servlet;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AppListServlet extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Used only to reach the PackageManager on each request, so it must be non-null before the
	 * first GET.
	 */
	private Context ctx = null;
	
	public AppListServlet(Context ctx)
	{
		this.ctx = ctx;
	}
	
    @Override
    public void doGet(HttpServletRequest httpReq, HttpServletResponse httpRes) throws IOException, ServletException 
    {
    	httpRes.setContentType("text/plain; charset=UTF-8");
    	PrintWriter writer = httpRes.getWriter();
    	
    	PackageManager pm = ctx.getPackageManager();
    	//get a list of installed apps.
    	List<PackageInfo> pkginfo_list = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
    	List<ApplicationInfo> appinfo_list = pm.getInstalledApplications(0);
    	for (int x=0; x<pkginfo_list.size(); x++)
    	{
    		PackageInfo info = pkginfo_list.get(x);
    		writer.println(info.applicationInfo.publicSourceDir);
    	}
    }
}
