package com.kd.ksr.locking;

import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.Template;
import com.kd.ksr.profiling.Profiler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Submission locks are Lock entries keyed by a fixed type and action, with the submission id as
 * the locked id.
 */
public class SubmissionLock extends Lock {
    // Static Fields
    private static Logger logger = SurveyLogger.getLogger();

	// Static Constants
	private static final String TYPE_SUBMISSION = "KS_SRV_CustomerSurvey_base";
	private static final String ACTION_SUBMISSION = "Submission Lock";

	// Fields
	private UserContext userContext = null;
	private Template template = null;

	// Constants
	private static final String E_MSG_TEMPLATE_NOT_LOCKABLE = "This form does not allow submission locking";
	private static final String E_MSG_SUBMISSION_LOCKED_BY_OTHER_USER = "Submission is locked by another user";
    private static final String E_MSG_SUBMISSION_NOT_LOCKED = "Submission is not locked";
    private static final String E_MSG_SUBMISSION_NO_PERMISSION_LOCK = "You do not have permission to lock this submission";
    private static final String E_MSG_SUBMISSION_NO_PERMISSION_UNLOCK = "You do not have permission to unlock this submission";
    private static final String E_MSG_SUBMISSION_NO_PERMISSION_UPDATE_LOCK = "You do not have permission to update this submission lock";

	// Constructor
	public SubmissionLock(Lock lock,Template template,UserContext userContext) {
		// Call the superclass constructor with the lock
		super(lock.getEntry());

		// Setup the fields
		this.template = template;
		this.userContext = userContext;
	}
	
	// Accessor Methods
	public String getSubmissionId() { return getLockedId(); }
	
	public Template getTemplate() { return template; }
    
	public UserContext getUserContext() { return userContext; }

	// Static Methods
	public static SubmissionLock getLock(String submissionId,Template template,UserContext user) throws LockException {
		// Check that the template allows locking
		if (!template.isLockable()) { throw new LockException(E_MSG_TEMPLATE_NOT_LOCKABLE); }

		SubmissionLock submissionLock = null;

		// Retrieve the lock
		Lock tempLock = SubmissionLock.getLock(submissionId);
		// If locked, build the SubmissionLock
		if (tempLock != null) { submissionLock = new SubmissionLock(tempLock,template,user); }

		return submissionLock;
	}
	
	public static Lock getLock(String submissionId) throws LockException {
        Profiler.start("SubmissionLock#getLock");
        Lock lock = Lock.retrieveLockByTypeActionLockId(TYPE_SUBMISSION,ACTION_SUBMISSION,submissionId);
        Profiler.stop("SubmissionLock#getLock");
		return lock;
    }

	public static SubmissionLock createLock(String submissionId,Template template,UserContext user) throws LockException {
		// Check that the template allows locking
		if (!template.isLockable()) { throw new LockException(E_MSG_TEMPLATE_NOT_LOCKABLE); }

		Profiler.start("SubmissionLock#createLock");
		
		SubmissionLock submissionLock = null;

		// Check that the user has access to lock the submission
		if (!userHasAccessToLockSubmission(template,user)) {
			Profiler.stop("SubmissionLock#createLock");
			throw new LockException(E_MSG_SUBMISSION_NO_PERMISSION_LOCK);
		}

		Lock tempLock = null;

		// Check to see if a lock for the submission already exists
		try {
		    // A failed lookup fails the lock too: another user's lock may exist.
		    tempLock = Lock.retrieveLockByTypeActionLockId(TYPE_SUBMISSION,ACTION_SUBMISSION,submissionId);
		} catch (Exception e) {
		    if (logger.isDebugEnabled()) { logger.debug("SubmissionLock#createLock - could not create the lock for submissionId " + submissionId,e); }
		    Profiler.stop("SubmissionLock#createLock");
		    throw e;
		}

		// If a lock already exist, then just update it
		if (tempLock != null) {
			// A lock that already exists is replaced through updateLock. That throws if another
			// user owns it.
			try {
				submissionLock = updateLock(new SubmissionLock(tempLock,template,user));
			} catch (LockException e) {
				Profiler.stop("SubmissionLock#createLock");
				throw e;
			}
		}
		// Create a lock record
		else {
		    tempLock = Lock.createLockRecord(user,TYPE_SUBMISSION,ACTION_SUBMISSION,submissionId);
		    // Create the SubmissionLock object from the Lock object
		    submissionLock = new SubmissionLock(tempLock,template,user);
		}
		
		Profiler.stop("SubmissionLock#createLock");
		
		return submissionLock;
	}

	public static SubmissionLock updateLock(SubmissionLock oldLock) throws LockException {
		// Check that the template allows locking
	    Template template = oldLock.getTemplate();
	    if (!template.isLockable()) { throw new LockException(E_MSG_TEMPLATE_NOT_LOCKABLE); }
	    
	    Profiler.start("SubmissionLock#updateLock");

	    SubmissionLock newSubmissionLock = null;
		String submissionId = oldLock.getSubmissionId();
		UserContext user = oldLock.getUserContext();
		
		// Check to see that the user owns the lock
		if (!userOwnsSubmissionLock(oldLock,user)) {
			Profiler.stop("SubmissionLock#updateLock");
			throw new LockException(E_MSG_SUBMISSION_LOCKED_BY_OTHER_USER);
		}

		/*
		 * The user needs permission to both unlock and lock the submission. The user has permission
		 * to lock the submission if they are a member of the permissions group or the user is an admin user.
		 */
		if (!userHasAccessToUnlockSubmission(oldLock,user) || !userHasAccessToLockSubmission(template,user)) {
			Profiler.stop("SubmissionLock#updateLock");
			throw new LockException(E_MSG_SUBMISSION_NO_PERMISSION_UPDATE_LOCK);
		}
			
		// Delete the old lock
		Lock.deleteLockRecord(user,oldLock);
		// Create a new lock
		newSubmissionLock = createLock(submissionId,template,user);
		
		Profiler.stop("SubmissionLock#updateLock");
		
		return newSubmissionLock;
	}

	// Static Support Methods
	public static boolean userHasAccessToLockSubmission(Template template,UserContext user) {
		/*
		 * Check that the user is a member of the group and/or the admin user
		 */
		String accessGroup = template.getLockableBy();
	    boolean isGroupMember = isUserInGroup(user,accessGroup);
	    // Lock access needs membership in the template's lockable-by group, the group being
	    // "Public", or an admin user.
	    return (isGroupMember || user.getArContext().isAdminUser());
	}

	public static boolean userHasAccessToUnlockSubmission(SubmissionLock lock,UserContext user) {
	    /*
		 * Check that the user is a member of the group, is the owner, and/or the admin user
		 */
		String accessGroup = lock.getTemplate().getUnlockableBy();
	    boolean isGroupMember = isUserInGroup(user,accessGroup);;
		boolean isOwner;
		try {
			isOwner = userOwnsSubmissionLock(lock,user);
		} catch (LockException le) {
			isOwner = false;
		}
		// The owner may always unlock; a missing lock counts as not owned rather than as an error.
		return (isOwner || isGroupMember || user.getArContext().isAdminUser());
	}

	public static boolean userHasAccessToUnlockSubmission(Template template,UserContext user) {
	    /*
		 * Check that the user is a member of the group or an admin user
		 */
		String accessGroup = template.getUnlockableBy();
	    boolean isGroupMember = isUserInGroup(user,accessGroup);;
		return (isGroupMember || user.getArContext().isAdminUser());
	}

	public static boolean userOwnsSubmissionLock(Lock lock,UserContext user) throws LockException {
		boolean ownsLock = false;
		// If no lock is given, the submission is not locked
		if (lock == null) { throw new LockException(E_MSG_SUBMISSION_NOT_LOCKED); }
		// Throws NullPointerException if the lock has no locked-by value.
		if (lock.getLockedBy().equals(user.getUserName())) { ownsLock = true; }
		return ownsLock;
	}

	private static boolean isUserInGroup(UserContext user,String accessGroup) {
	    /*
		 * Check for the Public group
		 */
		boolean isMember = "Public".equals(accessGroup);

		if (!isMember) {
			try {
				isMember = user.getArContext().userIsMemberOfGroup(accessGroup);
			} catch(Exception e) {
				isMember = false;
			}
		}

		return isMember;
	}

	public static void unLock(SubmissionLock submissionLock) throws LockException {
		if (submissionLock == null) { throw new LockException(E_MSG_SUBMISSION_NOT_LOCKED); }

		if (!submissionLock.getTemplate().isLockable()) { throw new LockException(E_MSG_TEMPLATE_NOT_LOCKABLE); }
		
		if (!userHasAccessToUnlockSubmission(submissionLock,submissionLock.getUserContext())) {
			throw new LockException(E_MSG_SUBMISSION_NO_PERMISSION_UNLOCK);
		} else {
			deleteLockRecord(submissionLock.getUserContext(),submissionLock);
		}
	}
	
	public static boolean isSubmissionLocked(SubmissionLock submissionLock) {
		// Calling this can mark an expired lock deleted as a side effect.
		boolean isLocked = (submissionLock != null);
		boolean isLockExpired = isSubmissionLockExpired(submissionLock);
		return (isLocked && (!isLockExpired));
	}
	
	private static boolean isSubmissionLockExpired(SubmissionLock submissionLock) {
		// A missing lock counts as expired.
		if (submissionLock == null) { return true; }

		Template template = submissionLock.getTemplate();

		boolean isLockExpired = true;
		// initialize time zone to GMT
		String timeZone = "GMT";
		// if no lock expiration is specified in the template, it will expire in 60 minutes
		// be aware that setting this default value will affect ALL existing templates which do not have their lockExpiration set
		int defaultLockExpiration = 60;
		int lockExpirationDuration = defaultLockExpiration;

		String templateLockExpiration = template.getLockExpiration();

		if (templateLockExpiration != null) {
			try {
				// A non-numeric value falls back to 60 minutes; a value of 0 or less means the
				// lock never expires.
				lockExpirationDuration = Integer.parseInt(templateLockExpiration);
			} catch (NumberFormatException e) {
				logger.error("SubmissionLock: the lock expiration for " + template.getCategory() + " :: " + template.getName() + " is invalid - using the default value: " + defaultLockExpiration + " minutes.");
			}
		} else {
			logger.warn("SubmissionLock: the lock expiration for " + template.getCategory() + " :: " + template.getName() + " is blank - using the default value: " + defaultLockExpiration + " minutes.");
		}

		if (lockExpirationDuration > 0) {
			// current time
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTimeZone(TimeZone.getTimeZone(timeZone));

			// get lockedAt date and parse to another calendar
			String lockedAtString = submissionLock.getLockedAt();
			Calendar lockedAtDate = Calendar.getInstance();
			lockedAtDate.setTimeZone(TimeZone.getTimeZone(timeZone));
			DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));

			try {
				lockedAtDate.setTime(formatter.parse(lockedAtString));
				// Calendar rolls the extra minutes into hours and days; for example 10:50 plus 60
				// gives 11:50.
				lockedAtDate.set(Calendar.MINUTE,(lockedAtDate.get(Calendar.MINUTE) + lockExpirationDuration));

				if (lockedAtDate.getTime().after(nowCal.getTime())) {
					logger.trace("lock is NOT expired");
					logger.trace("lock expires at: " + lockedAtDate.getTime().toString() + "    current time: " + nowCal.getTime().toString());
					isLockExpired = false;
				} else {
					logger.trace("lock is expired");
					logger.trace("lock expired at: " + lockedAtDate.getTime().toString() + "    current time: " + nowCal.getTime().toString());
					// The expired lock is marked deleted using the default helper context, not the
					// user's.
					Lock.deleteLockRecord(RemedyHandler.getDefaultHelperContext(),submissionLock);
				}
			} catch (Exception e) {
				// An unparseable locked-at date leaves the lock counted as expired, but it is not
				// deleted.
				logger.error("exception reading lockedAt date: " + e);
			}
		} else {
			logger.trace("template lock never expires (expiration duration = 0");
			isLockExpired = false;
		}

		return isLockExpired;
	}
}
