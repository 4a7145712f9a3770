package com.brataza.android.widget;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageMetadataUtility {
	
	private static final String TAG = "MessageMetadataUtility";
	
	public static void saveMessageMetadata(String messageString,String messageId, BratazaApp appContext)
	{
		try
		{	       
			//Remove existing PostsMetadata from db
	       appContext.dbAdapter.deletePostsMetadataByMessageId(messageId);
	       
	       JSONArray metadataArray = new JSONArray(messageString);
	       
	       if(metadataArray != null && metadataArray.length() > 0)
	       {       
	           for(int mpos=0; mpos < metadataArray.length(); mpos++)
	           {
	        	   String metadataString = metadataArray.get(mpos).toString();
	        	   
	        	   String metadataType = null;
	        	   String metadataName = null;
	        	   String metadataValue = null;
	        	   	        	   	        	   
	        	   metadataType = BratazaApp.getJSONValue(metadataString,"type");
	        	   
	        	   if(metadataType==null)
	        		metadataType = BratazaApp.getJSONValue(metadataString,"_type");
	        	   
	        	   if(metadataType!=null)
	        	   {
	        		   if(metadataType.equals("image"))
		        	   metadataType = "Image";
		        	   else if(metadataType.equals("video"))
		        	   metadataType = "Video";
		        	   else if(metadataType.equals("file"))
		        	   metadataType = "File";
		        	   else if(metadataType.equals("position"))
		        	   metadataType = "Position";
		        	   else if(metadataType.equals("qrCode"))
		        	   metadataType = "QrCode";
		        	   else if(metadataType.equals("form"))
		        	   metadataType = "Form";       	   
		        	   
		        	   if(metadataType.equals("Image"))
		        	   {		        		   
		        		   String metadataThumbnail = BratazaApp.getJSONValue(metadataString,"thumbnail");
		        		   String metadataUrl = BratazaApp.getJSONValue(metadataString,"url");
		        		   String metadataRotation = BratazaApp.getJSONValue(metadataString,"urlRotation");
		           		
		        		   if(BratazaApp.DEBUG) Log.v(TAG,"metadataThumbnail: " + metadataThumbnail);
		        		   if(BratazaApp.DEBUG) Log.v(TAG,"metadataUrl: " + metadataUrl);
		        		   if(BratazaApp.DEBUG) Log.v(TAG,"metadataRotation: " + metadataRotation);
		        		   
		        		   metadataName = "thumbnail";
		        		   metadataValue = metadataThumbnail;
		        		   appContext.dbAdapter.createPostMetadata(messageId,metadataType,metadataName,metadataValue);
		        		   
		        		   metadataName = "url";
		        		   metadataValue = metadataUrl;
		        		   appContext.dbAdapter.createPostMetadata(messageId,metadataType,metadataName,metadataValue);
		        		   
		        		   metadataName = "rotation";
		        		   metadataValue = metadataRotation;
		        		   appContext.dbAdapter.createPostMetadata(messageId,metadataType,metadataName,metadataValue);
		        	   }
		        	   else if(metadataType.equals("Video"))
		        	   {		        		   
		        		   String metadataUrl = BratazaApp.getJSONValue(metadataString,"url");
		        		   
		        		   if(BratazaApp.DEBUG) Log.v(TAG,"metadataUrl: " + metadataUrl);
		        		   
		        		   metadataName = "url";
		        		   metadataValue = metadataUrl;
		        		   appContext.dbAdapter.createPostMetadata(messageId,metadataType,metadataName,metadataValue);
		        	   }
		        	   else if(metadataType.equals("File"))
		        	   {		        		   
		        		   String metadataUrl = BratazaApp.getJSONValue(metadataString,"url");
		        		   
		        		   if(BratazaApp.DEBUG) Log.v(TAG,"metadataUrl: " + metadataUrl);
		        		   
		        		   metadataName = "url";
		        		   metadataValue = metadataUrl;
		        		   appContext.dbAdapter.createPostMetadata(messageId,metadataType,metadataName,metadataValue);
		        	   }
		        	   
		        	   if(metadataType.equals("Position"))
		        	   {		        		   
		        		   String metadataLatlong = BratazaApp.getJSONValue(metadataString,"value");
		        		   
		        		   metadataName = "latlong";
		        		   metadataValue = metadataLatlong;
		        		   appContext.dbAdapter.createPostMetadata(messageId,metadataType,metadataName,metadataValue);
		        	   }
		        	   
		        	   if(metadataType.equals("Form"))
		        	   {		        		   
		        		   String formString = BratazaApp.getJSONValue(metadataString,"value");
		        		   
		        		   if(BratazaApp.DEBUG) Log.v(TAG,"formString: " + formString);
		        		   
		        		   String formId = BratazaApp.getJSONValue(formString,"id");
		        		   		        		   
		        		   if(BratazaApp.DEBUG) Log.v(TAG,"formId: " + formId);
		        		   
		        		   Cursor cursorForms = appContext.dbAdapter.fetchPostFormsByMessageId(messageId);
		        		   
		        		   Boolean fIsAnswered = false;
		        		   Boolean invalidParameters = false;
		        			        		   
		        		   if(cursorForms.getCount()==0)
		        		   {
		        			   String fName = BratazaApp.getJSONValue(formString,"name");
		        		   			        		   
			        		   String isSequential = BratazaApp.getJSONValue(formString,"isSequential");
			        		   String isUpdateable = BratazaApp.getJSONValue(formString,"isUpdateable");
			        		   String allowMultipleAnswers = BratazaApp.getJSONValue(formString,"allowMultipleAnswers");
			        		   String startPath = BratazaApp.getJSONValue(formString,"startPath");
			        		   
			        		   String receiver = BratazaApp.getJSONValue(formString,"receiver");
				        		   String receiverId = BratazaApp.getJSONValue(receiver,"id");
			        		   
			        		   if(formString == null || formId == null || receiverId == null || fName == null || isSequential == null ||
			        				   isUpdateable == null || allowMultipleAnswers == null || startPath == null)
			        		   {
			        			   if(BratazaApp.DEBUG) Log.v(TAG,"invalid form parameters");
			        			   if(BratazaApp.DEBUG) Log.v(TAG,"formString: " + formString);
			        			   if(BratazaApp.DEBUG) Log.v(TAG,"formId: " + formId);
				        		   if(BratazaApp.DEBUG) Log.v(TAG,"fName: " + fName);
				        		   if(BratazaApp.DEBUG) Log.v(TAG,"isSequential: " + isSequential);
				        		   if(BratazaApp.DEBUG) Log.v(TAG,"isUpdateable: " + isUpdateable);
				        		   if(BratazaApp.DEBUG) Log.v(TAG,"startPath: " + startPath);
				        		   
				        		   invalidParameters = true;
			        		   }
			        		   else
			        		   {			        			   
				        		   appContext.dbAdapter.createPostForms(messageId, formId, receiverId, fName, isSequential , 
				        				   isUpdateable, allowMultipleAnswers, startPath);	        		   		        		   
				        		   
				        		   JSONArray pathsArray = BratazaApp.getJSONArray(formString,"paths");
				        		   
				        		   if(pathsArray != null && pathsArray.length() > 0)
				        		   {
				        			   for(int ppos=0; ppos < pathsArray.length(); ppos++)
						        		{
						        			String pathString = pathsArray.get(ppos).toString();
						
							        		String pathId = BratazaApp.getJSONValue(pathString,"id");
						
							        		String pCondition = BratazaApp.getJSONValue(pathString,"condition");
							        		
							        		JSONArray pPathsArray = BratazaApp.getJSONArray(pathString,"paths");
						        			String pPaths = "";
						        			
						        			if(pPathsArray != null)
						        			{
						        				for(int pppos=0; pppos < pPathsArray.length(); pppos++)
								        		{
								        			String pPath = pPathsArray.get(pppos).toString();
								        			
								        			if(pppos==0)
								        			pPaths = pPaths + pPath;
								        			else
								        			pPaths = pPaths + "," + pPath;								        			
								        		}
						        			}			        			
						        			
						        			String questionString = BratazaApp.getJSONValue(pathString,"question");
						        			
						        			String qName = BratazaApp.getJSONValue(questionString,"name");
						        			String qText = BratazaApp.getJSONValue(questionString,"text");
						        			String qIsRequired = BratazaApp.getJSONValue(questionString,"isRequired");
						        			String qType = BratazaApp.getJSONValue(questionString,"_type");
						        			String qAllowQrCodeInput = null;
						        			String qMinimumValue = null;
						        			String qMaximumValue = null;
						        			String qMinimumText = null;
						        			String qMaximumText = null;
						        			String qSteps = null;
						        			String qIsMultipleAlternativesAllowed = null;
						        			String qMinimumAlternatives = null;
						        			String qMaximumAlternatives = null;
						        			String qAlternativeId = null;
						        			String qAlternativeText = null;
						        			String qAlternativeOrder = null;
						        			
						        			if(qType != null)
						        			{						        			
							        			if(qType.equals("freeText"))
							        			{
							        				qAllowQrCodeInput = BratazaApp.getJSONValue(questionString,"allowQrCodeInput");
							        			}
							        			else if(qType.equals("scale"))
							        			{
							        				qMinimumValue = BratazaApp.getJSONValue(questionString,"minimumValue");
							        				qMaximumValue = BratazaApp.getJSONValue(questionString,"maximumValue");
							        				qMinimumText = BratazaApp.getJSONValue(questionString,"minimumText");
							        				qMaximumText = BratazaApp.getJSONValue(questionString,"maximumText");
							        				qSteps = BratazaApp.getJSONValue(questionString,"steps");
							        			}
							        			else if(qType.equals("choice"))
							        			{
							        				qIsMultipleAlternativesAllowed = BratazaApp.getJSONValue(questionString,"isMultipleAlternativesAllowed");
							        			    qMinimumAlternatives = BratazaApp.getJSONValue(questionString,"minimumAlternatives");
							        			    qMaximumAlternatives = BratazaApp.getJSONValue(questionString,"maximumAlternatives");
							        			    
							        			    JSONArray qAlternativesArray = BratazaApp.getJSONArray(questionString,"alternatives");
							        			    
							        			    if(qAlternativesArray != null)
								        			{
								        				for(int apos=0; apos < qAlternativesArray.length(); apos++)
										        		{
								        					String alternativeString = qAlternativesArray.get(apos).toString();
								        					
								        					qAlternativeId = BratazaApp.getJSONValue(alternativeString,"id");
								        					qAlternativeText = BratazaApp.getJSONValue(alternativeString,"text");
								        					qAlternativeOrder = BratazaApp.getJSONValue(alternativeString,"order");
								        					
								        					appContext.dbAdapter.createPostFormPathAlternatives(formId, pathId, qAlternativeId, qAlternativeText, qAlternativeOrder);
								        				}
								        			}						        			    		        					
							        			}
						        			}
						        			
						        			if(pathId == null || qIsRequired == null || qType == null)
							        		{
						        				if(BratazaApp.DEBUG) Log.v(TAG,"invalid path parameters(" + ppos + ")");
				        			        	if(BratazaApp.DEBUG) Log.v(TAG,"pathId: " + pathId);
								        		if(BratazaApp.DEBUG) Log.v(TAG,"qIsRequired: " + qIsRequired);
								        		if(BratazaApp.DEBUG) Log.v(TAG,"qType: " + qType);
								        		
								        		invalidParameters = true;
								        		
								        		break;
							        		}
							        		else
							        		{
							        			appContext.dbAdapter.createPostFormPaths(formId, pathId, pCondition, pPaths, qName, qText, qIsRequired,
								        				qType, qAllowQrCodeInput, qMinimumValue, qMaximumValue, qMinimumText, qMaximumText,
								        				qSteps, qIsMultipleAlternativesAllowed, qMinimumAlternatives, qMaximumAlternatives,
								        				null);
							        		}
						        		}
				        		   }
			        		   }
			        		   
			        		   if(invalidParameters)
					        		appContext.dbAdapter.deletePostsFormsByMessageId(messageId);
		        		   }
		        		   else
		        		   {
		        			    //Check if answered
			        			fIsAnswered = Boolean.valueOf(cursorForms.getString(cursorForms.getColumnIndexOrThrow("isAnswered")));
		        		   }	        		   
		        		   
		        		   cursorForms.close();
		        		   		        		   
		        		   if(fIsAnswered)
		        		   {
		        		   }
		        	   }	        	   
	        	   }
	           }
	       }
		}
		catch (JSONException e)
		{
			if(BratazaApp.DEBUG) Log.v(TAG,"saveMessageMetadata, JSONException: " +e);
		}
	}

}
