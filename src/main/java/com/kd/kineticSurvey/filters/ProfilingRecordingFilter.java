package com.kd.kineticSurvey.filters;

import com.kd.kineticSurvey.servlets.Session;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <div class="wide">
 * Filter that activates the profiling recording referenced by the session,
 * or clears the active recording if there is none.
 * </div>
 */
public class ProfilingRecordingFilter implements Filter {

	/**
	 * <div class="wide">
	 * No op.
	 * </div>
	 * 
	 * @param config
	 *            servlet config
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		// nothing
	}

	/**
	 * <div class="wide">
	 * No op.
	 * </div>
	 */
	@Override
	public void destroy() {
		// nothing
	}

	/**
	 * <div class="wide">
	 * If a "com.kd.ksr.profiling.RecordingId" session attribute refers to an
	 * active recording, make it the active recording; otherwise clear the
	 * active recording. Then continue with the filter chain.
	 * </div>
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @param next
	 *            next filter in chain
	 * @throws IOException
	 *             if there is a problem accessing the request/response
	 * @throws ServletException
	 *             if there is a problem accessing the request/response
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain next)
			throws IOException, ServletException {

		// Setup failures are only printed. next.doFilter sits outside the try, so the request
		// always continues.
		try {

			// Check for an active recording
			HttpSession session = Session.validateSession((HttpServletRequest) request);

			String id = (String) session.getAttribute(Profiler.RECORDING_ID_SESSION_ATTRIBUTE);

			// Without an id, any active recording is cleared, so no recording stays set for a
			// session that has none.
			if (id != null) {

				Recording recording = Profiler.getRecording(id);

				// Unknown ids and inactive recordings both clear the active recording rather than
				// activating it.
				if (recording != null && recording.active()) {

					Profiler.setActiveRecording(Profiler.getRecording(id));

				} else {

					Profiler.clearActiveRecording();
				}

			} else {

				Profiler.clearActiveRecording();
			}

		} catch (Exception e) {

			// On any exception just skip profiling setup
			e.printStackTrace(System.err);
		}

		next.doFilter(request, response);
	}

}
