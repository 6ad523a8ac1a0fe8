/*
 * Forces UTF-8 on every request and response before passing them on, and picks a JSON content type
 * for requests that carry the XMLHttpRequest marker header and an HTML one for all others.
 */
package com.quatezo.wmfp.webserver.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Class Name: EncoderFilter
 *
 * Description:	编码拦截器
 **/
public class EncoderFilter implements Filter {
	
	/**
	 * No resources are held, so there is nothing to release.
	 */
	@Override
	public void destroy() {
	
	}
	
	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse,
			FilterChain filterChain)
			throws IOException, ServletException {
		// 设置请求、响应字符集为UTF-8，解决乱码问题
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
		httpResponse.setCharacterEncoding("UTF-8");
		// The request encoding only affects parameters read after it is set, which is why it runs
		// before the chain.
		httpRequest.setCharacterEncoding("UTF-8");
		// The comparison ignores case, and a missing header yields null, which never matches, so
		// such requests get text/html.
		if(!"XMLHttpRequest".equalsIgnoreCase(httpRequest.getHeader("X-Requested-With")))
			httpResponse.setContentType("text/html;charset=UTF-8");
		else
			httpResponse.setContentType("application/json;charset=UTF-8");
		filterChain.doFilter(httpRequest, httpResponse);
	}
	
	@Override
	public void init
			(FilterConfig config)
			throws ServletException{
	
	}
	
}
