/*
 * Text watcher for the group chat input that tracks @ mentions. Before each change it records the
 * text, the cursor and whether the cursor sits right after a mentioned name. After the change it
 * opens the member list when an @ was typed, or removes the whole mention when text was only
 * deleted just after one. It shares lastText, the cursor positions and the atPending and atRemoved
 * flags with the owning activity.
 */
package cn.velnonia.workgroup;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * @ClassName RtxGroupActivity$10.java
 */
final class RtxGroupActivity$10
        extends RtxGroupActivity.InputTextWatcher
{
	final RtxGroupActivity owner;   //引用对象
	
	RtxGroupActivity$10(RtxGroupActivity activity)
    {
        // The superclass is an inner class of RtxGroupActivity, so it is built with the activity
        // as its outer instance.
        activity.super((byte)0);
        this.owner = activity;
    }

    /** 
    * 在内容变化前触发TextWatcher的事件
    */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        super.beforeTextChanged(s, start, count, after);
        owner.lastText = s.toString();
        owner.selectionBefore = owner.chatInput.getSelectionStart();
       //光标前包含@且匹配昵称
        for(Iterator iterator = owner.mentionedUsers.values().iterator(); iterator.hasNext();)
        {
            String name = (String)iterator.next();
            // matches needs the whole prefix to match, so the text before the cursor must end in @
            // followed by the name, and Pattern.quote keeps symbols in the name literal; for
            // example, the prefix "hi @Ann" matches the name Ann.
            if(!owner.lastText.substring(0,owner.selectionBefore).matches((new StringBuilder(".*@")).append(Pattern.quote(name)).toString()))
                continue;
            owner.textBeforeCursor = owner.lastText.substring(0,owner.selectionBefore);
            owner.atPending = true;
            owner.atRemoved = false;
        }
    }
/* 
    * 在内容变化时触发TextWatcher的事件<br>
    * 当输入新文字时，before为0，count大于0<br>
    * 当批量删除文字时，before大于0，count为0
    */
      @Override
      public final void onTextChanged(CharSequence s, int start, int before, int count)
      {
          super.onTextChanged(s, start, before, count);
          owner.selectionAfter = owner.chatInput.getSelectionStart();
          if(owner.selectionBefore < owner.selectionAfter && s.toString().substring(owner.selectionBefore,owner.selectionAfter).equals("@"))
          {
        	  //显示群成员
              RtxGroupActivity.access$9300(owner);
          }
          //新文字被删除
          if(count == 0 && owner.atPending && !owner.atRemoved)
          {
              // atIndex ends one below the index of the last @ element in the split array, and the
              // delete then removes text from there up to just before the old cursor.
              String strs[] = owner.textBeforeCursor.split("");
              int j = strs.length;
              for(int i = 0; i < j; i++)
              {
                  if(strs[i].equals("@"))
                  {
                	  owner.atIndex = i - 1;
                  }
              }

              // This is set before the delete, so the watcher calls that the delete itself
              // triggers do not remove text again.
              owner.atRemoved = true;
              try
              {
            	  owner.chatInput.getEditableText().delete(owner.atIndex, owner.selectionBefore - 1);
            	  owner.chatInput.setSelection(owner.atIndex);
              }
              catch(Exception exception)
              {
                  exception.printStackTrace();
              }
          }
          // Cleared after every change, so only the change that directly follows a match can
          // remove a mention.
          owner.atPending = false;
      }
}
