// Stand-in for the lessons site: the lesson page's script.
document.documentElement.classList.add('js');
