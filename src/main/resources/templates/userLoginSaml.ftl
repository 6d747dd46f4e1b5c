<p>A user signed in for the first time through single sign-on:</p>
<p>${Document['user:username']} (${Document['user:email']})</p>
